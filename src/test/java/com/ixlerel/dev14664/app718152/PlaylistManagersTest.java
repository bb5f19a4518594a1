/*
 * Each test hands PlaylistManagerJobs one player's playlist manager and lets run drive it. The
 * jobs object is built from that manager's action prefix. run then receives a factory for the
 * manager and four method references in a fixed order: playlist setter, playlist getter, status
 * reader and busy check. The factory returns an anonymous subclass whose getResources goes through
 * jobs.resources, so every resource lookup the manager makes passes through the jobs object. The
 * five tests differ only in the class and in the member names that class exposes for these roles.
 */
package com.ixlerel.dev14664.app718152;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each player's playlist manager runs load, expand, save and cancel through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    @Test
    public void manager44a1() throws Exception {
        // The prefix is read from the class under test rather than written out here, so the jobs
        // always use the same prefix as the manager they drive.
        PlaylistManagerJobs jobs = new PlaylistManagerJobs(Audioplayer_1588504968_44a1964cb4_PlaylistManager.getActionPrefix());
        // A factory is passed instead of a ready manager, so run decides when a manager is
        // created; each one it creates is the overriding subclass below.
        jobs.run(() -> new Audioplayer_1588504968_44a1964cb4_PlaylistManager() {
            @Override
            public Resources getResources() {
                // super.getResources() supplies the real resources, and jobs.resources receives
                // them and returns what the manager will actually read.
                return jobs.resources(super.getResources());
            }
        }, Audioplayer_1588504968_44a1964cb4_PlaylistManager::setCurrentPlaylist, Audioplayer_1588504968_44a1964cb4_PlaylistManager::getCurrentPlaylist, Audioplayer_1588504968_44a1964cb4_PlaylistManager::readStatus, Audioplayer_1588504968_44a1964cb4_PlaylistManager::isLoadingOrExpanding);
    }

    @Test
    public void managerdf80() throws Exception {
        PlaylistManagerJobs jobs = new PlaylistManagerJobs(Audioplayer_1588505450_df80bbf0c3_PlaylistManager.getActionPrefix());
        // This manager exposes its status as getStatus rather than readStatus; the reference still
        // goes in the third slot.
        jobs.run(() -> new Audioplayer_1588505450_df80bbf0c3_PlaylistManager() {
            @Override
            public Resources getResources() {
                return jobs.resources(super.getResources());
            }
        }, Audioplayer_1588505450_df80bbf0c3_PlaylistManager::setCurrentPlaylist, Audioplayer_1588505450_df80bbf0c3_PlaylistManager::getCurrentPlaylist, Audioplayer_1588505450_df80bbf0c3_PlaylistManager::getStatus, Audioplayer_1588505450_df80bbf0c3_PlaylistManager::isLoadingOrExpanding);
    }

    @Test
    public void manager81e6() throws Exception {
        PlaylistManagerJobs jobs = new PlaylistManagerJobs(Audioplayer_1588505656_81e6b7365c_PlaylistManager.getActionPrefix());
        jobs.run(() -> new Audioplayer_1588505656_81e6b7365c_PlaylistManager() {
            @Override
            public Resources getResources() {
                return jobs.resources(super.getResources());
            }
        }, Audioplayer_1588505656_81e6b7365c_PlaylistManager::setCurrentPlaylist, Audioplayer_1588505656_81e6b7365c_PlaylistManager::getCurrentPlaylist, Audioplayer_1588505656_81e6b7365c_PlaylistManager::readStatus, Audioplayer_1588505656_81e6b7365c_PlaylistManager::isLoadingOrExpanding);
    }

    @Test
    public void manager78d5() throws Exception {
        PlaylistManagerJobs jobs = new PlaylistManagerJobs(Audioplayer_1588505866_78d526e7bd_PlaylistManager.getActionPrefix());
        jobs.run(() -> new Audioplayer_1588505866_78d526e7bd_PlaylistManager() {
            @Override
            public Resources getResources() {
                return jobs.resources(super.getResources());
            }
        }, Audioplayer_1588505866_78d526e7bd_PlaylistManager::setCurrentPlaylist, Audioplayer_1588505866_78d526e7bd_PlaylistManager::getCurrentPlaylist, Audioplayer_1588505866_78d526e7bd_PlaylistManager::readStatus, Audioplayer_1588505866_78d526e7bd_PlaylistManager::isLoadingOrExpanding);
    }

    @Test
    public void manager21b5() throws Exception {
        // This class names its members differently: actionPrefix() for the prefix and
        // setLoadedPlaylist/getLoadedPlaylist for the playlist. They fill the same slots as the
        // other managers' members, in the same order.
        PlaylistManagerJobs jobs = new PlaylistManagerJobs(Audioplayer_1588506067_21b574e14a_PlaylistManager.actionPrefix());
        jobs.run(() -> new Audioplayer_1588506067_21b574e14a_PlaylistManager() {
            @Override
            public Resources getResources() {
                return jobs.resources(super.getResources());
            }
        }, Audioplayer_1588506067_21b574e14a_PlaylistManager::setLoadedPlaylist, Audioplayer_1588506067_21b574e14a_PlaylistManager::getLoadedPlaylist, Audioplayer_1588506067_21b574e14a_PlaylistManager::readStatus, Audioplayer_1588506067_21b574e14a_PlaylistManager::isLoadingOrExpanding);
    }
}
