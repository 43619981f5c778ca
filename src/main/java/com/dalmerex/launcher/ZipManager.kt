/*
 * Keeps a per-archive cache of entry CRCs and packs and unpacks zip archives on disk.
 * prepareCrcMap scans an archive once and fills crcMap, and fileCheckSum reads from that cache,
 * scanning the archive itself when the entry is not cached. isFileFromArchive finds the enclosing
 * obb archive path of a file, which callers can pass to the CRC lookups. moveDirectoryToZip writes
 * a directory tree through compressDirectory, which gets each file's CRC from calculateFileCrc,
 * while unpackZip extracts an archive into a directory.
 */
package com.dalmerex.launcher

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipManager
{
    private val TAG = ZipManager::class.java.canonicalName
    // Only these extensions make isFileFromArchive report a match, and the comparison is
    // case-sensitive.
    private val AVAILABLE_ARCHIVE_TYPES = arrayOf("obb")
    // Outer key is the archive path, inner key the entry name as stored in the zip, and the value
    // is that entry's CRC.
    private val crcMap = mutableMapOf<String, MutableMap<String, Long>>()
    fun prepareCrcMap(archivePath: String)
    {
        // The old map is dropped first, so a rescan reflects the archive's current contents; a
        // missing archive file still leaves an empty map registered.
        clearCrcMap(archivePath)
        crcMap[archivePath] = mutableMapOf()
        val f = File(archivePath)
        if (!f.exists())
            return
        ZipInputStream(FileInputStream(f)).use { zipInputStream ->
            var entry: ZipEntry? = zipInputStream.nextEntry
            while (entry != null)
            {
                val name = entry.name
                // A repeated entry name keeps the CRC of its last occurrence.
                crcMap[archivePath]?.put(name, entry.crc)
                entry = zipInputStream.nextEntry
            }
        }
    }
    fun clearCrcMap(archivePath: String)
    {
        if (crcMap.containsKey(archivePath))
            crcMap.remove(archivePath)
    }
    @Throws(IOException::class)
    fun fileCheckSum(archivePath: String, fileLocalPath: String): Long
    {
        // A cached value returns at once; a miss, including an archive that was never prepared,
        // falls through to a linear scan whose result is not cached.
        crcMap[archivePath]?.get(fileLocalPath)?.apply {
            return this
        }
        ZipInputStream(FileInputStream(File(archivePath))).use { zipInputStream ->
            var entry: ZipEntry? = zipInputStream.nextEntry
            while (entry != null)
            {
                if (entry.name == fileLocalPath)
                    return entry.crc
                entry = zipInputStream.nextEntry
            }
        }
        // 0 means no entry had this name; a missing archive file instead throws from
        // FileInputStream.
        return 0L
    }
    // Looks for the first path segment of the form "/name.type/" with a supported archive type
    fun isFileFromArchive(file: File): Pair<Boolean, String>
    {
        var result = false to ""
        // Group 1 is the leading "/", so groups 2 and 3 are name and type; the trailing "/" is only
        // looked at, so it can lead the next segment. For example,
        // "/sdcard/main.obb/models/a.dff" gives the archive path "/sdcard/main.obb".
        val pattern = "(/)(?<name>\\w+)\\.(?<type>\\w+)(?=/)".toRegex()
        // Matches come left to right and the first listed type wins, so with nested segments the
        // outermost archive is chosen.
        for (matchResult in pattern.findAll(file.absolutePath).toList())
        {
            val archiveName = matchResult.groups[2]?.value.toString()
            val archiveType = matchResult.groups[3]?.value.toString()
            if (archiveType !in AVAILABLE_ARCHIVE_TYPES)
                continue
            // substringBefore cuts at the first occurrence of "name.type" in the path, e.g.
            // "/sdcard/main.obb/x" gives "/sdcard/" plus "main.obb".
            val archivePath = file.absolutePath.substringBefore("$archiveName.$archiveType") + archiveName + "." + archiveType
            result = true to archivePath
            break
        }
        return result
    }
    @Throws(IOException::class)
    fun moveDirectoryToZip(directory: String, destZip: String, method: Int)
    {
        val directoryFile = File(directory)
        if (!directoryFile.exists())
            return
        val zipFile = File(destZip)
        // FileOutputStream truncates an existing file, so the archive is rewritten rather than
        // appended to.
        if (!zipFile.exists())
            zipFile.createNewFile()
        val fos = FileOutputStream(zipFile)
        ZipOutputStream(fos).use { zipOut ->
            zipOut.setMethod(method)
            compressDirectory(directoryFile, "", zipOut)
            zipOut.closeEntry()
        }
    }
    fun unpackZip(directory: String, destZip: String): Boolean
    {
        var input: InputStream
        var zipInput: ZipInputStream? = null
        try {
            input = FileInputStream(destZip)
            zipInput = ZipInputStream(BufferedInputStream(input))
            var entry: ZipEntry?
            val buffer = ByteArray(1024)
            var count: Int
            // Canonical paths resolve ".." and links, so the check below rejects an entry such as
            // "../x" that would land outside directory.
            val basePath = File("$directory/").canonicalPath
            // The trailing separator stops a sibling such as "/data/out2" from passing a prefix
            // test for "/data/out".
            val basePrefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            while (zipInput.nextEntry.also { entry = it } != null)
            {
                val name = entry!!.name
                val file = File("$directory/$name")
                val filePath = file.canonicalPath
                if (filePath != basePath && !filePath.startsWith(basePrefix))
                    throw IOException("Entry is outside of the target directory: $name")
                if (entry!!.isDirectory)
                    file.mkdirs()
                else
                {
                    // A file already on disk is left unchanged, and closeEntry skips that entry's
                    // data.
                    if (!file.exists())
                    {
                        FileOutputStream(file).use { fout ->
                            while (zipInput.read(buffer).also { count = it } != -1)
                                fout.write(buffer, 0, count)
                        }
                    }
                    zipInput.closeEntry()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            zipInput?.close()
        }
        return true
    }
    private fun compressDirectory(directory: File, destDirectory: String, zipOutputStream: ZipOutputStream)
    {
        val files = directory.list()!!
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        for (file in files)
        {
            val realFile = File(directory, file)
            if (realFile.isDirectory)
            {
                // A trailing "/" marks a directory entry and becomes the prefix for its children,
                // e.g. "models/" and then "models/a.dff".
                val entry = "$destDirectory${realFile.name}/"
                val ze = ZipEntry(entry)
                ze.size = 0
                ze.crc = 0
                zipOutputStream.putNextEntry(ze)
                compressDirectory(realFile, entry, zipOutputStream)
                continue
            }
            val entry = "$destDirectory${realFile.name}"
            // Size and CRC are set before putNextEntry because STORED entries require them up
            // front; their compressed size is taken from the size, a DEFLATED one's from the data.
            val ze = ZipEntry(entry)
            ze.size = realFile.length()
            ze.crc = calculateFileCrc(realFile).value
            zipOutputStream.putNextEntry(ze)
            FileInputStream(realFile).use { inputStream ->
                var len: Int
                while (inputStream.read(buffer).also { len = it } > 0)
                {
                    zipOutputStream.write(buffer, 0, len)
                }
            }
            zipOutputStream.flush()
            zipOutputStream.closeEntry()
        }
    }
    // The whole file is read here for its CRC, so each archived file is read twice: once for the
    // CRC and again for its data.
    internal fun calculateFileCrc(file: File): CRC32
    {
        val crc = CRC32()
        val inputStream = FileInputStream(file)
        var len: Int
        val buffer = ByteArray(1024)
        while (inputStream.read(buffer).also { len = it } > 0)
        {
            crc.update(buffer, 0, len)
        }
        inputStream.close()
        return crc
    }
}
