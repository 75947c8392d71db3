/*
 * Tests FileManager's download directory. isFileValid and getFileSize accept an APK only when it
 * is a zip of sufficient size with a manifest and a dex entry. Other files need only be non-empty.
 * Cleanup removes temporary and old files, and deleteFile reports whether it removed anything.
 */
package com.example.myapplication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {

    /**
     * The directory is created before any test writes into it through getDownloadFile.
     */
    private val fileManager = FileManager(appContext).apply { ensureDownloadDirExists() }

    /**
     * Writes a zip at the download path with the given entry names, splitting the padding evenly
     * among them. Random(1) gives the same bytes every run. Random bytes barely compress, so the
     * file stays near the padding size, about 1.1 MB by default.
     */
    private fun apk(name: String, vararg entries: String, padding: Int = 1_100_000): File {
        val file = fileManager.getDownloadFile(name)!!
        ZipOutputStream(file.outputStream()).use { zip ->
            for (entry in entries) {
                zip.putNextEntry(ZipEntry(entry))
                zip.write(Random(1).nextBytes(padding / entries.size))
            }
        }
        return file
    }

    @Test
    fun checksApkHeaderSizeAndEntries() {
        apk("good.apk", "AndroidManifest.xml", "classes2.dex")
        assertTrue(fileManager.isFileValid("good.apk"))
        assertEquals(fileManager.getDownloadFile("good.apk")!!.length(), fileManager.getFileSize("good.apk"))

        // Each of these breaks one rule: only 1000 bytes of padding, no dex entry, no manifest, a
        // 2 MB file that is not a zip, and a file that does not exist. All of them also report
        // size 0.
        apk("small.apk", "AndroidManifest.xml", "classes.dex", padding = 1000)
        apk("nodex.apk", "AndroidManifest.xml", "lib/a.so")
        apk("nomanifest.apk", "classes.dex", "res/a.png")
        fileManager.getDownloadFile("notzip.apk")!!.writeBytes(ByteArray(2_000_000) { 7 })
        for (name in listOf("small.apk", "nodex.apk", "nomanifest.apk", "notzip.apk", "missing.apk")) {
            assertFalse(name, fileManager.isFileValid(name))
            assertEquals(name, 0L, fileManager.getFileSize(name))
        }

        fileManager.getDownloadFile("notes.txt")!!.writeText("x")
        assertTrue(fileManager.isFileValid("notes.txt"))
        fileManager.getDownloadFile("empty.txt")!!.createNewFile()
        assertFalse(fileManager.isFileValid("empty.txt"))
    }

    @Test
    fun cleansUpListsAndDeletes() {
        fileManager.getDownloadFile("part.tmp")!!.writeText("x")
        // Backdated eight days so cleanup treats it as old. part.tmp is removed as well, while the
        // fresh .txt files stay.
        fileManager.getDownloadFile("old.txt")!!.apply { writeText("x") }
            .setLastModified(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L)
        fileManager.getDownloadFile("recent.txt")!!.writeText("x")
        fileManager.getDownloadFile("other.txt")!!.writeText("x")

        fileManager.cleanupDownloads()
        assertEquals(listOf("other.txt", "recent.txt"), fileManager.listDownloadFiles().map { it.name }.sorted())

        assertTrue(fileManager.deleteFile("other.txt"))
        // A second delete of the same name returns false because the file is already gone.
        assertFalse(fileManager.deleteFile("other.txt"))
        assertEquals(listOf("recent.txt"), fileManager.listDownloadFiles().map { it.name })
    }
}
