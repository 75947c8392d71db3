/*
 * Manages files in the app-specific external Downloads directory: it resolves names to paths,
 * validates downloads, and deletes, lists and prunes files. Methods that resolve a name or the
 * directory go through getDownloadDir. When that returns null they yield null, false, 0 or an
 * empty list rather than throwing. Validation is layered: isFileValid rejects null, missing or
 * empty files and sends APK names to isApkFileValid. That method checks the ZIP signature and a 1
 * MiB minimum before validateApkZipStructure scans the entries. getFileSize reuses this
 * validation, so a file that fails it reports size 0.
 */
package com.example.myapplication

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipFile

/**
 * 文件管理工具类 - 统一管理下载目录和文件操作
 */
class FileManager(private val context: Context) {

    companion object {
        private const val TAG = "FileManager"
    }

    /**
     * 获取下载目录
     */
    fun getDownloadDir(): File? {
        // getExternalFilesDir returns null when external storage is unavailable; every caller
        // below treats null as failure.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    }

    /**
     * 获取下载文件
     */
    fun getDownloadFile(fileName: String): File? {
        val downloadDir = getDownloadDir()
        return if (downloadDir != null) {
            // This only builds the path; the file may not exist yet.
            File(downloadDir, fileName)
        } else {
            Log.e(TAG, "无法获取下载目录")
            null
        }
    }

    /**
     * 验证文件完整性和格式（支持APK验证）
     */
    fun isFileValid(file: File?): Boolean {
        // Short-circuits, so length() is read only for a non-null file that exists; a zero-byte
        // file counts as invalid.
        if (file == null || !file.exists() || file.length() == 0L) {
            return false
        }
        
        // 如果是APK文件，进行额外验证
        if (file.name.endsWith(".apk", ignoreCase = true)) {
            return isApkFileValid(file)
        }
        
        return true
    }

    /**
     * 验证文件完整性和格式
     */
    fun isFileValid(fileName: String): Boolean {
        val file = getDownloadFile(fileName)
        return isFileValid(file)
    }

    /**
     * 验证APK文件格式
     */
    private fun isApkFileValid(file: File): Boolean {
        // The checks run in order (header, size, ZIP entries), and the first failure returns
        // false; any exception, such as an unreadable file, also gives false.
        return try {
            FileInputStream(file).use { fis ->
                // APK文件头应该是PK（ZIP格式）
                val header = ByteArray(4)
                // Fewer than 4 bytes read, including -1 for end of stream, goes to the else branch
                // and returns false.
                if (fis.read(header) >= 4) {
                    // ZIP文件头：PK\x03\x04 = 0x504B0304
                    val isZipHeader = header[0] == 0x50.toByte() && // P
                            header[1] == 0x4B.toByte() && // K
                            header[2] == 0x03.toByte() &&
                            header[3] == 0x04.toByte()
                    
                    if (!isZipHeader) {
                        Log.d(TAG, "APK文件头验证失败，不是有效的ZIP格式")
                        // This return leaves isApkFileValid from inside the inline use block, and
                        // use still closes the stream.
                        return false
                    }
                    
                    // 检查文件大小（至少应该大于1MB）
                    if (file.length() < 1024 * 1024) {
                        // The threshold is 1024 * 1024 = 1,048,576 bytes; for example, a
                        // 900,000-byte file with a valid PK header fails here and is never opened
                        // as a ZIP.
                        Log.d(TAG, "APK文件大小异常，小于1MB")
                        return false
                    }
                    
                    // 尝试读取ZIP条目
                    return validateApkZipStructure(file)
                } else {
                    Log.d(TAG, "APK文件太小，无法读取文件头")
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "APK文件验证失败: ${e.message}")
            return false
        }
    }
    
    /**
     * 验证APK文件的ZIP结构
     */
    private fun validateApkZipStructure(file: File): Boolean {
        return try {
            // Opening a truncated or corrupt archive throws here, and the catch below turns that
            // into false.
            ZipFile(file).use { zipFile ->
                val entries = zipFile.entries()
                var hasManifest = false
                var hasClasses = false
                
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val entryName = entry.name
                    
                    // Only an exact root-level name matches; a manifest inside a subfolder does
                    // not count.
                    if (entryName == "AndroidManifest.xml") {
                        hasManifest = true
                    }
                    // Matches classes.dex as well as multidex names such as classes2.dex.
                    if (entryName.startsWith("classes") && entryName.endsWith(".dex")) {
                        hasClasses = true
                    }
                    
                    // 找到关键文件就可以提前退出
                    if (hasManifest && hasClasses) {
                        // Stops scanning the remaining entries once both required names have been
                        // seen.
                        break
                    }
                }
                
                if (!hasManifest) {
                    Log.d(TAG, "APK文件缺少AndroidManifest.xml")
                    return false
                }
                if (!hasClasses) {
                    Log.d(TAG, "APK文件缺少classes.dex")
                    return false
                }
                
                Log.d(TAG, "APK文件ZIP结构验证通过")
                // This true is the value of the use block and so the result of the function.
                true
            }
        } catch (e: Exception) {
            Log.d(TAG, "APK文件ZIP结构验证失败: ${e.message}")
            false
        }
    }

    /**
     * 确保下载目录存在
     */
    fun ensureDownloadDirExists(): Boolean {
        // Returns true if the directory already exists, otherwise the result of mkdirs; a null
        // directory gives false.
        val downloadDir = getDownloadDir()
        return if (downloadDir != null) {
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            } else {
                true
            }
        } else {
            false
        }
    }

    /**
     * 删除文件
     */
    fun deleteFile(fileName: String): Boolean {
        // Returns false for a missing file or an unavailable directory; otherwise it returns the
        // result of File.delete.
        val file = getDownloadFile(fileName)
        return if (file != null && file.exists()) {
            try {
                file.delete()
            } catch (e: Exception) {
                Log.e(TAG, "删除文件失败: ${e.message}")
                false
            }
        } else {
            false
        }
    }

    /**
     * 清理临时文件和过期文件
     */
    fun cleanupDownloads() {
        try {
            val downloadDir = getDownloadDir()
            // If there is no directory there is nothing to prune, so it returns quietly.
            if (downloadDir == null || !downloadDir.exists()) return

            // 删除临时文件和7天前的文件
            downloadDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(".tmp") ||
                    System.currentTimeMillis() - file.lastModified() > 7 * 24 * 60 * 60 * 1000L
                ) {
                    // The age limit is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. A ".tmp" file is
                    // deleted whatever its age; any other entry is deleted once it was last
                    // modified more than seven days ago.
                    file.delete()
                    Log.d(TAG, "清理文件: ${file.name}")
                }
            }
        } catch (e: Exception) {
            // Errors are only logged, so cleanup never throws to its caller.
            Log.e(TAG, "清理下载目录失败: ${e.message}")
        }
    }

    /**
     * 获取文件大小
     */
    fun getFileSize(fileName: String): Long {
        val file = getDownloadFile(fileName)
        // The !! cannot fail, because isFileValid returns false for null; an APK under 1 MiB
        // therefore reports 0 even though it has bytes.
        return if (isFileValid(file)) file!!.length() else 0L
    }

    /**
     * 列出下载目录所有文件
     */
    fun listDownloadFiles(): List<File> {
        val downloadDir = getDownloadDir()
        return if (downloadDir != null && downloadDir.exists()) {
            // listFiles returns null on an I/O error, which is mapped to an empty list; all
            // entries are returned unfiltered.
            downloadDir.listFiles()?.toList() ?: emptyList()
        } else {
            emptyList()
        }
    }
}
