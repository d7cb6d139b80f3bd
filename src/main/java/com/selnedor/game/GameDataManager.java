/*
 * Copies the bundled assets into an internal storage directory once per package version, unpacking
 * each leaf asset as a zip archive. copyAssetsToInternalStorage checks the ".ready" marker through
 * assetsAlreadyCopied, wipes the target, then walks the asset tree with copyFileOrDir, which hands
 * each leaf to copyFile. The observer is told once per extracted file. The target base path and
 * the read buffer are instance state that is set only while a copy runs, so copyFileOrDir and
 * copyFile work only when called from copyAssetsToInternalStorage. Both public methods are
 * synchronized on the instance, so a check and a copy cannot interleave.
 */
package com.selnedor.game;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameDataManager
{
    /**
     * Shared read buffer for zip entries; it is allocated at the start of a copy and dropped after
     * it, so it exists only while copyAssetsToInternalStorage runs.
     */
    private byte[] m_buffer = null;
    /**
     * Root under which assets are mirrored; it is set for each copy and read by copyFileOrDir and
     * copyFile to build output paths.
     */
    private String m_targetBasePath = "";
    private AssetManager m_assetManager = null;
    private IFilesExtractionObserver    m_extractionObserver = null;

    /**
     * Version string written into the marker and compared against it on later checks.
     */
    private final String m_packageVersion;
    private static final String markerFileName = ".ready";

    public GameDataManager(IFilesExtractionObserver extractionObserver, String packageVersion, AssetManager assetManager)
    {
        m_extractionObserver = extractionObserver;
        m_assetManager = assetManager;
        m_packageVersion = packageVersion;
    }

    /**
     * Ready only when the marker exists and its content matches the package version ignoring case.
     * For example, marker "1.2" with package "1.2" passes, while a missing marker or a different
     * version fails, which forces a full re-copy.
     */
    public synchronized boolean assetsAlreadyCopied(String internalStoragePath)
    {
        File f = new File(getMarkerFilePath(internalStoragePath));
        boolean exists = f.exists();
        if(exists)
        {
            String installedVersion = getInstalledPackageVersion(internalStoragePath);
            // installedVersion is never null here because a missing or empty marker reads as "0".
            exists = installedVersion.equalsIgnoreCase(m_packageVersion);
        }

        return exists;
    }

    /**
     * Returns true only when a copy actually ran. The whole target directory is deleted first so
     * files from a different version cannot linger. The marker is written only after every file
     * was copied, so a failed copy runs again on the next check.
     */
    public synchronized boolean copyAssetsToInternalStorage(String internalStoragePath, String pathToCopy)
    {
        boolean did_copy = false;
        if(!assetsAlreadyCopied(internalStoragePath))
        {
            // Removes the base directory itself, not just its contents; copyFileOrDir recreates
            // directories with mkdirs.
            deleteFileOrDir(new File(internalStoragePath));

            m_targetBasePath = internalStoragePath;

            m_buffer = new byte[1024];

            // A null path means the whole asset root; the empty string lists the top level of the
            // assets.
            String copyPath = pathToCopy;
            if(copyPath == null)
            {
                copyPath = "";
            }

            boolean copied = copyFileOrDir(copyPath);

            m_buffer = null;

            if(copied)
                saveInstalledPackageVersion(internalStoragePath, m_packageVersion);

            did_copy = true;
        }

        return did_copy;
    }

    /**
     * Returns "0" when the path is null or the marker cannot be opened or read, or is empty.
     */
    private final String getInstalledPackageVersion(String internalStoragePath)
    {
        String version = "0";

        if(internalStoragePath == null)
        {
            return version;
        }

        try
        {
            InputStreamReader isr = new InputStreamReader(new FileInputStream(getMarkerFilePath(internalStoragePath)));
            BufferedReader reader = new BufferedReader(isr);
            // Only the first line is read; the version is saved without a newline, so that line is
            // the whole content.
            version = reader.readLine();
            reader.close();
            if(version == null)
                version = "0";
        } catch (FileNotFoundException e)
        {
            version = "0";
            Log.e("getInstalledPackageVersion", "Error: " + e.getMessage());
        } catch (IOException e)
        {
            version = "0";
            Log.e("getInstalledPackageVersion", "Error: " + e.getMessage());
        }

        return version;
    }

    private final void saveInstalledPackageVersion(String internalStoragePath, String installedPackageVersion)
    {
        // With a null version no marker is written, so later checks keep failing and the copy
        // repeats.
        if(installedPackageVersion == null)
        {
            return;
        }

        try
        {
            File marker_file = new File(getMarkerFilePath(internalStoragePath));
            // Parent directories are made first because the base directory may have been deleted
            // and FileOutputStream does not create directories.
            if (!marker_file.exists())
            {
                File parentDir = marker_file.getParentFile();
                if(parentDir != null && !parentDir.exists())
                {
                    parentDir.mkdirs();
                }

                marker_file.createNewFile();
            }
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(marker_file));
            writer.write(installedPackageVersion);
            writer.close();

        } catch (FileNotFoundException e)
        {
           Log.e("saveInstalledPackageVersion", "Error: " + e.getMessage());
        } catch (IOException e)
        {
            Log.e("saveInstalledPackageVersion", "Error: " + e.getMessage());
        }
    }

    /**
     * For example, "/data/x" gives "/data/x/.ready".
     */
    private String getMarkerFilePath(String internalStoragePath)
    {
        return internalStoragePath + "/" + markerFileName;
    }

    /**
     * Depth-first, because File.delete removes only empty directories, so children go before their
     * directory; failed deletes are ignored.
     */
    private void deleteFileOrDir(File file)
    {
        if(null == file)
        {
            return;
        }
        else
        {
            if(file.isDirectory())
            {
                for (String fn : file.list())
                {
                    deleteFileOrDir(new File(file, fn));
                }
            }

            file.delete();
        }
    }

    /**
     * An empty listing means the path is a file. Directories are mirrored under the target base
     * path. Returns false when listing or copying any file fails.
     */
    private boolean copyFileOrDir(String path)
    {
        boolean copied = false;

        try
        {
            // AssetManager.list gives the child names of an asset directory, and an empty array
            // for a file.
            String assets[] = m_assetManager.list(path);
            if (assets.length == 0)
            {
                copied = copyFile(path);
            }
            else
            {
                copied = true;
                // For example, path "" gives base + "/" and path "pack" gives base + "/pack".
                String fullPath = m_targetBasePath + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists())
                    dir.mkdirs();
                for (int i = 0; i < assets.length; ++i)
                {
                    String relPath = "";
                    // Top-level children get no prefix, so the child path is "p.zip" rather than
                    // "/p.zip".
                    if (!path.equals(""))
                        relPath = path + "/";
                    // The recursive call comes first so one failure does not skip later siblings,
                    // and once copied turns false it stays false.
                    copied = copyFileOrDir(relPath + assets[i]) && copied;
                }
            }
        } catch (IOException ex)
        {

        }

        return copied;
    }

    /**
     * Each leaf asset is read as a zip archive. Entries are placed relative to the target base
     * path, not to the asset's folder. For example, entry "img/a.png" from "pack/p.zip" lands at
     * base + "/img/a.png". Any exception is printed, the remaining entries are skipped and false
     * is returned.
     */
    private boolean copyFile(String fileName)
    {
        boolean copied = false;
        try
        {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(m_assetManager.open(fileName),0x80000));
            try
            {
                final String targetPath = m_targetBasePath + "/" + fileName;
                while(true)
                {
                    ZipEntry ze = zis.getNextEntry();
                    if(null == ze)
                    {
                        break;
                    }

                    // The entry name is joined directly to the base path, so nested folders inside
                    // the archive become folders under the base.
                    String newFileName = m_targetBasePath + "/" + ze.getName();
                    File dir = new File(newFileName);
                    if(!ze.isDirectory())
                    {
                        if(!dir.getParentFile().exists())
                        {
                            dir.getParentFile().mkdirs();
                        }
                        OutputStream out = new FileOutputStream(newFileName);
                        try
                        {
                            int count;
                            // read returns -1 at the end of the current entry, not of the archive,
                            // so the loop copies exactly one entry.
                            while ((count = zis.read(m_buffer)) != -1)
                            {
                                out.write(m_buffer, 0, count);
                            }
                            out.flush();
                        }
                        finally
                        {
                            out.close();
                        }

                        // Called once per file entry after its output is closed; directory entries
                        // do not notify.
                        m_extractionObserver.onFileExtracted();
                    }
                    else
                    {
                        dir.mkdirs();
                    }
                }
                // Reached only after every entry was read without an exception.
                copied = true;
            }
            finally
            {
                zis.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return copied;
    }
}
