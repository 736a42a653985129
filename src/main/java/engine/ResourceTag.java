/*
 * Declares an empty package-private class with no fields or methods.
 */
package engine;

class ResourceTag {
}
