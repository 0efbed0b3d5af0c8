/*
 * Declares a session manager class with no members or behaviour.
 */
package session

class SessionManager
