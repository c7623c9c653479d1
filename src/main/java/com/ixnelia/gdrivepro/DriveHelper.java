/*
 * Wraps the Drive v2 client shared in CommonApp.driveService to create folders, upload, replace
 * and download files, find a folder by name and list folder contents. Every method first checks
 * that the client is set. IOExceptions are caught inside each method and become an invalid
 * DriveEntry, a null, false or the list as passed in, not a thrown error. Methods that return
 * entries copy the Drive response into a DriveEntry the same way and keep the modified date as
 * text. findOrCreateFolder builds on findFolderId, and listFilesRecursive calls itself for each
 * subfolder, so the whole tree below a folder ends up in one list.
 */
package com.ixnelia.gdrivepro;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveHelper {

    Context context;

    public DriveHelper(Context context) {
        this.context = context;
    }

    /**
     * Get a file's MIME type
     *
     * @param fileUrl the file url
     * @return The MIME type of the file.
     */
    public static String getMimeType(String fileUrl) {
        // The extension is taken from the last dot, e.g. "/sdcard/report.pdf" gives ".pdf", and
        // MimeTypeMap then reduces it to "pdf" before the lookup.
        int p = fileUrl.lastIndexOf(".");
        // A name with no dot at all, such as "README", gets the generic octet-stream type.
        if (p < 0)
            return AppConstants.MIME_OCTET_STREAM;

        String ext = fileUrl.substring(p);
        // MimeTypeMap returns null for an extension it has no mapping for; uploadFile and
        // updateFile replace that null with the octet-stream type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(ext));
    }

    public DriveEntry createFolder(String parentId, String folderName) {
        DriveEntry entry = new DriveEntry();

        if (CommonApp.driveService == null) {
            entry.setValid(false);
            return entry;
        }

        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.setTitle(folderName);
        // With a null or empty parent id, no parents are sent and placement is left to Drive.
        if (parentId != null && parentId.length() > 0) {
            file.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        }

        file.setMimeType(AppConstants.MIME_FOLDER);

        com.google.api.services.drive.model.File googleFile = null;
        try {
            // An IOException here leaves googleFile null, which the check below turns into an
            // invalid entry.
            googleFile = CommonApp.driveService.files().insert(file).execute();
        } catch (IOException e) {
        }

        if (googleFile == null) {
            entry.setValid(false);
            return entry;
        }

        String mimeType = googleFile.getMimeType();
        // The folder flag is read back from the mime type Drive returns, compared without regard
        // to case.
        boolean folder = AppConstants.MIME_FOLDER.equalsIgnoreCase(mimeType);

        // save the info
        entry.setDownloadUrl(googleFile.getDownloadUrl());
        entry.setFolder(folder);
        entry.setId(googleFile.getId());
        // The parent id is the argument as passed, not read back from the response.
        entry.setParentId(parentId);
        entry.setTitle(googleFile.getTitle());
        entry.setValid(true);
        DateTime modifiedDate = googleFile.getModifiedDate();
        // DateTime.toString gives RFC 3339 text, the same form the listing methods store.
        entry.setModifiedDate(modifiedDate.toString());

        return entry;
    }

    public DriveEntry uploadFile(String parentId, String localFile, String name) {
        DriveEntry entry = new DriveEntry();

        if (CommonApp.driveService == null) {
            entry.setValid(false);
            return entry;
        }

        java.io.File localFileEntry = new java.io.File(localFile);
        // File.length returns 0 for a missing file, so the size sent as metadata is then 0.
        long size = localFileEntry.length();
        String mimeType = getMimeType(localFile);
        if (mimeType == null) mimeType = AppConstants.MIME_OCTET_STREAM;
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.setTitle(name);
        file.setDescription("");
        file.setMimeType(mimeType);
        file.setFileSize(size);

        if (parentId != null && parentId.length() > 0) {
            file.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        }

        // FileContent reads the local file as the request body with the chosen mime type.
        FileContent mediaContent = new FileContent(mimeType, localFileEntry);

        com.google.api.services.drive.model.File googleFile = null;
        try {
            // Insert with media content sends metadata and file bytes in one request; its
            // MediaHttpUploader performs the transfer when execute is called.
            Drive.Files.Insert insert = CommonApp.driveService.files().insert(file, mediaContent);

            MediaHttpUploader uploader = insert.getMediaHttpUploader();
            // 512 KiB per upload request; MediaHttpUploader requires chunk sizes that are
            // multiples of 256 KiB.
            uploader.setChunkSize(AppConstants.BUFFER_SIZE);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                public void progressChanged(MediaHttpUploader uploader) {
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            break;
                        case INITIATION_COMPLETE:
                            break;
                        case MEDIA_IN_PROGRESS:
                            break;
                        case MEDIA_COMPLETE:
                            break;
                        case NOT_STARTED:
                            break;
                    }
                }
            });

            // Execute runs the upload in chunks of the size set above and returns the created
            // file's metadata.
            googleFile = insert.execute();
        } catch (UserRecoverableAuthIOException e) {
            if (e.getIntent() != null) {
            }
            // An authorization error is handled like any failure: the method returns an invalid
            // entry.
            googleFile = null;
        } catch (IOException e) {
        }

        if (googleFile == null) {
            entry.setValid(false);
            return entry;
        }

        // mimeType is reused here to hold the type Drive stored, which decides the folder flag.
        mimeType = googleFile.getMimeType();
        boolean folder = AppConstants.MIME_FOLDER.equalsIgnoreCase(mimeType);

        // save the info
        entry.setDownloadUrl(googleFile.getDownloadUrl());
        entry.setFolder(folder);
        entry.setId(googleFile.getId());
        entry.setParentId(parentId);
        entry.setTitle(googleFile.getTitle());
        entry.setValid(true);
        DateTime modifiedDate = googleFile.getModifiedDate();
        entry.setModifiedDate(modifiedDate.toString());

        return entry;
    }

    /**
     * Replaces both the content and the metadata of the file with id fileId; parentId is not sent
     * to Drive and is only copied into the returned entry.
     */
    public DriveEntry updateFile(String parentId, String fileId, String localFile, String name) {
        DriveEntry entry = new DriveEntry();

        if (CommonApp.driveService == null) {
            entry.setValid(false);
            return entry;
        }

        java.io.File localFileEntry = new java.io.File(localFile);
        long size = localFileEntry.length();
        String mimeType = getMimeType(localFile);
        if (mimeType == null) mimeType = AppConstants.MIME_OCTET_STREAM;

        FileContent mediaContent = new FileContent(mimeType, localFileEntry);

        com.google.api.services.drive.model.File googleFile = null;
        try {
            // First retrieve the remote file data.
            com.google.api.services.drive.model.File remoteFile = CommonApp.driveService.files().get(fileId).execute();
            // The fetched metadata is the update body, so fields not overwritten here are sent
            // back with their remote values.
            remoteFile.setTitle(name);
            remoteFile.setDescription("");
            remoteFile.setMimeType(mimeType);
            remoteFile.setFileSize(size);

            // The update sends the changed metadata and the new file bytes for the same id.
            Drive.Files.Update update = CommonApp.driveService.files().update(fileId, remoteFile, mediaContent);

            MediaHttpUploader uploader = update.getMediaHttpUploader();
            uploader.setChunkSize(AppConstants.BUFFER_SIZE);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                public void progressChanged(MediaHttpUploader uploader) {
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            break;
                        case INITIATION_COMPLETE:
                            break;
                        case MEDIA_IN_PROGRESS:
                            break;
                        case MEDIA_COMPLETE:
                            break;
                        case NOT_STARTED:
                            break;
                    }
                }
            });

            googleFile = update.execute();
        } catch (UserRecoverableAuthIOException e) {
            if (e.getIntent() != null) {
            }
            googleFile = null;
        } catch (IOException e) {
        }

        if (googleFile == null) {
            entry.setValid(false);
            return entry;
        }

        mimeType = googleFile.getMimeType();
        boolean folder = AppConstants.MIME_FOLDER.equalsIgnoreCase(mimeType);

        // save the info
        entry.setDownloadUrl(googleFile.getDownloadUrl());
        entry.setFolder(folder);
        entry.setId(googleFile.getId());
        // As in uploadFile, the parent comes from the argument, not from Drive.
        entry.setParentId(parentId);
        entry.setTitle(googleFile.getTitle());
        entry.setValid(true);
        DateTime modifiedDate = googleFile.getModifiedDate();
        entry.setModifiedDate(modifiedDate.toString());

        return entry;
    }

    /**
     * Returns the id of a folder with this name directly under root, creating one there if the
     * search finds none; returns null when there is no client or the create fails.
     */
    public String findOrCreateFolder(String folderName) {
        String id = findFolderId(folderName);
        // findFolderId also returns null after an authorization error, and then a new folder is
        // created here.
        if (id == null) {
            if (CommonApp.driveService == null) {
                return null;
            }
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setTitle(folderName);
            // "root" is Drive's alias for the top of My Drive, so the new folder sits where
            // findFolderId searches.
            file.setParents(Arrays.asList(new ParentReference().setId("root")));
            file.setMimeType(AppConstants.MIME_FOLDER);
            com.google.api.services.drive.model.File googleFile = null;
            try {
                googleFile = CommonApp.driveService.files().insert(file).execute();
            } catch (IOException e) {
            }

            if (googleFile == null) {
                return null;
            }

            id = googleFile.getId();
        }

        return id;
    }

    /**
     * Appends every untrashed item under parentId, and recursively under its subfolders, to list
     * and returns it; each HistoryItem gets id 0, syncId, an empty local flag and the modified
     * date as the remote flag.
     */
    public List<HistoryItem> listFilesRecursive(List<HistoryItem> list, String parentId, String path, int syncId) {
        if (CommonApp.driveService == null) {
            return list;
        }

        // Matches only direct children that are not in the trash; deeper levels come from the
        // recursive call.
        String query = "'"+ parentId + "' in parents and trashed=false";
        Drive.Files.List request = null;
        try {
            request = CommonApp.driveService.files().list().setQ(query);
        } catch (IOException e) {
            e.printStackTrace();
            return list;
        }

        // One pass per result page; the next page token set at the end of the body drives the
        // loop.
        do {
            try {
                FileList files = request.execute();

                for (com.google.api.services.drive.model.File file : files.getItems()) {
                    String mimeType = file.getMimeType();
                    boolean folder = AppConstants.MIME_FOLDER.equalsIgnoreCase(mimeType);
                    String id = file.getId();
                    String title = file.getTitle();
                    String modifiedDate = file.getModifiedDate().toString();
                    String downloadUrl = file.getDownloadUrl();
                    // E.g. path "/Sync" and title "a.txt" give "/Sync/a.txt"; an empty path gives
                    // "/a.txt".
                    String pathTitle = path + "/" + file.getTitle();
                    DriveEntry entry = new DriveEntry(id, parentId, title, folder, downloadUrl, modifiedDate, pathTitle);

                    // Child items carry the same folder pair id as their parent (the paths rows'
                    // c_syncpath_id).
                    HistoryItem item = new HistoryItem(0, pathTitle, entry, syncId, "", modifiedDate, folder);
                    // Each item is added before its children, so a folder always comes before its
                    // contents in the list.
                    list.add(item);

                    // The nested call gets the same list and its own request, so paging through
                    // this folder continues after it returns.
                    if (folder) {
                        // now get the children under this folder
                        list = listFilesRecursive(list, id, pathTitle, syncId);
                    }
                }

                // A null or empty next token ends the loop after this page.
                request.setPageToken(files.getNextPageToken());
            } catch (UserRecoverableAuthIOException e) {
                if (e.getIntent() != null) {
                }
                // An authorization error ends the listing of this folder only; items already added
                // stay, and the calling level goes on with its siblings.
                break;
            } catch (IOException e) {
                // Any other I/O error likewise ends this folder's listing and keeps what was
                // collected.
                request.setPageToken(null);
                break;
            }
        } while (request != null &&
                 request.getPageToken() != null &&
                 request.getPageToken().length() > 0);

        return list;
    }

    public String findFolderId(String folderName) {
        if (CommonApp.driveService == null)
            return null;

        String folderId = null;
        // escape the name so it stays a single literal in the query
        String escapedName = folderName.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so a name like O'Brien becomes
        // O\'Brien and the added backslash is not doubled again; only untrashed folders directly
        // under root match.
        String query = "'root' in parents and title = '" + escapedName + "' and trashed=false and mimeType='application/vnd.google-apps.folder'";
        Drive.Files.List request = null;

        try {
            request = CommonApp.driveService.files().list().setQ(query);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        do {
            try {
                FileList files = request.execute();
                // The break keeps the first item of a page, but a later page with items replaces
                // it, so the id kept comes from the last non-empty page.
                for (com.google.api.services.drive.model.File file : files.getItems()) {
                    folderId = file.getId();
                    break;
                }
                request.setPageToken(files.getNextPageToken());
            } catch (UserRecoverableAuthIOException e) {
                if (e.getIntent() != null) {
                }
                // An authorization error returns null even if an earlier page had a match.
                return null;
            } catch (IOException e) {
                // Other I/O errors stop paging and return whatever id was found so far.
                request.setPageToken(null);
                break;
            }
        } while (request.getPageToken() != null &&
                 request.getPageToken().length() > 0);

        return folderId;
    }

    public boolean downloadFile(String fileId, String saveTo) {
        if (CommonApp.driveService == null) {
            return false;
        }

        com.google.api.services.drive.model.File file = null;

        try {
            // The metadata is fetched first because the download URL comes from it.
            file = CommonApp.driveService.files().get(fileId).execute();
            if (file.getDownloadUrl() != null) {
                // The GET uses the client's request factory, so it carries the same credentials as
                // the API calls.
                HttpResponse resp =
                        CommonApp.driveService.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
                            .execute();
                InputStream is = resp.getContent();

                java.io.File outputFile = new java.io.File(saveTo);
                // FileOutputStream creates saveTo or truncates an existing file.
                OutputStream out = new FileOutputStream(outputFile);

                try {
                    // Copies in reads of up to 1024 bytes until read returns -1; e.g. a 2500-byte
                    // file takes reads of 1024, 1024 and 452.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    // The output stream and the response are always closed, even after an error.
                    out.close();
                    resp.disconnect();
                }

                // True only after the whole body has been written and the stream closed.
                return true;
            } else {
                // file doesn't have any content stored on Drive.
                return false;
            }
        } catch (UserRecoverableAuthIOException e) {
            if (e.getIntent() != null) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after any caught exception, so every failure yields false.
        return false;
    }

    /**
     * Lists the folders directly under folderId as entries with a null path. Returns null when
     * there is no client, when the request cannot be built or when authorization fails; another
     * I/O error while paging returns the folders gathered so far.
     */
    public List<DriveEntry> listFolders(String folderId) {
        if (CommonApp.driveService == null)
            return null;

        List<DriveEntry> items = new ArrayList<>();
        String query = "'" + folderId + "' in parents and trashed=false and mimeType='application/vnd.google-apps.folder'";
        Drive.Files.List request = null;

        try {
            request = CommonApp.driveService.files().list().setQ(query);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        do {
            try {
                FileList files = request.execute();

                for (com.google.api.services.drive.model.File file : files.getItems()) {
                    String mimeType = file.getMimeType();
                    boolean folder = AppConstants.MIME_FOLDER.equalsIgnoreCase(mimeType);
                    String id = file.getId();
                    String title = file.getTitle();
                    String modifiedDate = file.getModifiedDate().toString();
                    String downloadUrl = file.getDownloadUrl();

                    // The path constructor sets valid to true even though the path passed is null.
                    DriveEntry entry = new DriveEntry(id, folderId, title, folder, downloadUrl, modifiedDate, null);
                    items.add(entry);
                }

                request.setPageToken(files.getNextPageToken());
            } catch (UserRecoverableAuthIOException e) {
                if (e.getIntent() != null) {
                }
                return null;
            } catch (IOException e) {
                request.setPageToken(null);
                break;
            }
        } while (request != null &&
                 request.getPageToken() != null &&
                 request.getPageToken().length() > 0);

        return items;
    }
}
