/*
 * Provides JVM-static functions that, apart from the empty doNothing, each forward their arguments
 * directly to one JDK constructor or call and return its result unchanged.
 */
package okhttp3

// Static wrappers around newer JDK API calls.
object HeadersBuilderExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun doNothing() {}

    @JvmStatic
    fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): java.util.StringJoiner =
        java.util.StringJoiner(delimiter, prefix, suffix)

    /**
     * The nullable file, other and reason arguments pass through as given, and the JDK exception
     * accepts null for each.
     */
    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): java.nio.file.NoSuchFileException =
        java.nio.file.NoSuchFileException(file, other, reason)

    @JvmStatic
    fun newFileSystemException(file: String?, other: String?, reason: String?): java.nio.file.FileSystemException =
        java.nio.file.FileSystemException(file, other, reason)

    /**
     * Returns the value the ClassValue computes for clazz, reusing the value it has already cached
     * for that class.
     */
    @JvmStatic
    fun getCachedValue(classValue: ClassValue<*>, clazz: Class<*>): Any? =
        classValue.get(clazz)

    @JvmStatic
    fun newCompletableFuture(): java.util.concurrent.CompletableFuture<Any> =
        java.util.concurrent.CompletableFuture<Any>()
}
