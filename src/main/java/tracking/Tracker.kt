/*
 * Declares a tracker class with no members or behaviour.
 */
package tracking

class Tracker
