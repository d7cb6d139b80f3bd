/*
 * Covers file downloads through the device download manager and the game's requests to its coin
 * and JSON servers. finishDownload acts out the end of a download: it writes the file, sets the
 * request status and broadcasts completion. Server tests start a local GameServer and route HTTP
 * through it with the proxy system properties; tearDown stops the server and clears those
 * properties so they never carry into the next test. Engine callbacks are read from NativeEngine's
 * call log and awaited, because they arrive asynchronously.
 */
package com.selnedor.game.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.selnedor.GameHost;
import com.selnedor.bubbles.BubblesGameActivity;
import com.selnedor.game.GameApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import engine.NativeEngine;
import server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsAndServerTest
{
    private BubblesGameActivity game;
    /**
     * Stays null unless a test starts a server; tests that stop it early set it back to null, so
     * tearDown does not stop it twice.
     */
    private GameServer server = null;

    @Before
    public void setUp()
    {
        GameHost.prepareDevice();
        game = GameHost.startGame(BubblesGameActivity.class).get();
    }

    @After
    public void tearDown()
    {
        if(server != null)
            server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The game's servers are reached through the stand-in on this machine. */
    private void startServer(String salt) throws Exception
    {
        // With a salt other than the app's, a save draws an answer that counts as neither success
        // nor failure.
        server = new GameServer(salt);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    private static void awaitCall(String method)
    {
        GameHost.await(() -> !NativeEngine.calls(method).isEmpty());
    }

    /** Plays the device's download manager: the download ends with that status. */
    private void finishDownload(long id, int status, String content) throws Exception
    {
        DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // Null content leaves the destination untouched, as a failed download would.
        if(content != null)
            Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), content.getBytes());
        shadowOf(request).setStatus(status);
        // Sends the completion broadcast with the request's id, so the game looks up that
        // download.
        game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        GameHost.settle();
    }

    @Test
    public void downloadLandsInWritablePathAndEngineHearsOnGlThread() throws Exception
    {
        // An earlier copy at the same relative path under the game data path is renamed with
        // ".old" when the download is queued, then deleted after success.
        File old_copy = new File(game.getGameDataPath(), "levels/pack1.zip");
        old_copy.getParentFile().mkdirs();
        Files.write(old_copy.toPath(), "old".getBytes());
        String local = game.getWritablePath() + "/levels/pack1.zip";

        long id = game.enqueueDownload("https://cdn.example/pack1.zip", local, 2);
        assertTrue(new File(old_copy.getPath() + ".old").exists());
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL, "new");

        awaitCall("nativeOnOneDownloadSucceeded");
        // The success callback gets the id, the URL and the local path under the writable path,
        // and that file holds the new content.
        assertEquals(Arrays.asList(id, "https://cdn.example/pack1.zip", local), NativeEngine.calls("nativeOnOneDownloadSucceeded").get(0).args);
        assertEquals("new", new String(Files.readAllBytes(new File(local).toPath())));
        assertFalse(new File(old_copy.getPath() + ".old").exists());

        // An empty URL returns 0 instead of a download id.
        assertEquals(0, game.enqueueDownload("", local, 0));
    }

    @Test
    public void failedDownloadRestoresOldFile() throws Exception
    {
        File old_copy = new File(game.getGameDataPath(), "levels/pack2.zip");
        old_copy.getParentFile().mkdirs();
        Files.write(old_copy.toPath(), "old".getBytes());

        long id = game.enqueueDownload("https://cdn.example/pack2.zip", game.getWritablePath() + "/levels/pack2.zip", 1);
        finishDownload(id, DownloadManager.STATUS_FAILED, null);

        // On failure, the engine is told the old copy's path, and that file is restored with its
        // "old" content.
        assertEquals(Arrays.asList(id, "https://cdn.example/pack2.zip", old_copy.getPath()), NativeEngine.calls("nativeOnOneDownloadFailed").get(0).args);
        assertEquals("old", new String(Files.readAllBytes(old_copy.toPath())));
    }

    @Test
    public void coinsAreSavedAndLoadedFromServer() throws Exception
    {
        // A save of 150 followed by a load brings 150 back.
        startServer(((GameApp) game.getApplication()).getSALT());
        game.savePearlsToServer(150);
        awaitCall("nativeOnPearlsSavedSuccessfully");
        assertEquals(Arrays.asList(150), NativeEngine.calls("nativeOnPearlsSavedSuccessfully").get(0).args);

        game.loadPearlsFromServer();
        awaitCall("nativeOnPearlsLoadedSuccessfully");
        assertEquals(Arrays.asList(150), NativeEngine.calls("nativeOnPearlsLoadedSuccessfully").get(0).args);
    }

    @Test
    public void nonNumberAnswerIsIgnoredAndServerDownFailsSave() throws Exception
    {
        startServer("another salt");
        game.savePearlsToServer(10);
        game.sendJsonPOSTRequest("{\"after\":\"save\"}", null);
        // Waiting for the later JSON post gives the save's answer time to land; neither save
        // callback fired for it.
        awaitCall("nativeOnJSONPostRequestCompleted");
        assertTrue(NativeEngine.calls("nativeOnPearlsSavedSuccessfully").isEmpty());
        assertTrue(NativeEngine.calls("nativeOnFailedToSavePearlsToServer").isEmpty());

        // With the server gone, the next save reports failure.
        server.stop();
        server = null;
        game.savePearlsToServer(10);
        awaitCall("nativeOnFailedToSavePearlsToServer");
    }

    @Test
    public void jsonIsPostedAndAnswerReachesEngine() throws Exception
    {
        // A null body sent before any server exists produces no completion, so the first recorded
        // completion is the next post: true with its answer. An empty URL sends it to the default
        // server.
        game.sendJsonPOSTRequest(null, null);
        startServer("salt");
        game.sendJsonPOSTRequest("{\"score\":120}", "");
        awaitCall("nativeOnJSONPostRequestCompleted");
        assertEquals(Arrays.asList(true, "{\"score\":120}"), NativeEngine.calls("nativeOnJSONPostRequestCompleted").get(0).args);

        server.stop();
        server = null;
        // An unreachable server completes with false and a null answer.
        game.sendJsonPOSTRequest("{\"score\":121}", "http://json-server.example/rest");
        GameHost.await(() -> NativeEngine.calls("nativeOnJSONPostRequestCompleted").size() == 2);
        assertEquals(Arrays.asList(false, null), NativeEngine.calls("nativeOnJSONPostRequestCompleted").get(1).args);
    }
}
