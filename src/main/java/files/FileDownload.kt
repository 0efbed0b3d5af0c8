/*
 * Declares an empty download request type and a download that holds one.
 */
package files

class DownloadRequest

class FileDownload(val request: DownloadRequest)
