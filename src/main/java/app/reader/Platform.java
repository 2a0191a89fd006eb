package app.reader;

/**
 * What the platform does on its own.
 */
final class Platform {

    /** the platform caches file access; then the book list skips its file-exists check */
    static boolean caching;

    private Platform() {
    }
}
