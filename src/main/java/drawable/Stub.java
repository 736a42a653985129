/*
 * Declares an empty package-private class with no members or behavior.
 */
package drawable;

class Stub {

}
