/*
 * Declares an app context class with no members or behaviour.
 */
package web

class AppContext
