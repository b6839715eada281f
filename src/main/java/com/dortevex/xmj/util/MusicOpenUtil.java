/*
 * Opens a music or other app chosen by an integer type and, for several types, presses play later
 * through a shell key event. startMusic clears four static flags and brings this app's own task to
 * the front. It then launches either a named package's entry activity, when isAvilible finds the
 * package installed, or the generic MUSIC_PLAYER action, and sets flags that record what it did.
 * Type 1 launches nothing and broadcasts APP_MUSIC_PLAY instead. Every other type posts a task
 * that runs after mStartTime ms, reads the flags at that moment, refocuses this app and sends the
 * key only if hasMusicPlay is set and hasDouyin is not. The remaining methods launch fixed apps by
 * component or inject a play/pause key on a worker thread.
 */
package com.dortevex.xmj.util;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.List;

public class MusicOpenUtil {

    /**
     * Broadcast action sent for musicType 1, with the address under "com.dortevex.EXTRA_ADDRESS".
     */
    public static final String APP_MUSIC_PLAY = "com.dortevex.xmj.APP_MUSIC_PLAY";
    public static final String APP_MOVE_TO_TOP = "com.dortevex.xmj.APP_MOVE_TO_TOP";
    public static final String MUSIC_PLAY = "music_play";
    public static final String SERVICECMD = "com.android.music.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String KUGOU_MUSIC_PLAY = "com.dortevex.xmj.KUGOU_MUSIC_PLAY";

    /**
     * Set for types 0, 2 and 5 and cleared at the start of each startMusic; being public, other
     * code can read it.
     */
    public static boolean hasPlay;
    /**
     * Set for types 7 and 8. When true, the delayed task returns without sending any key event.
     */
    public static boolean hasDouyin;
    /**
     * Set only for type 1; it selects the broadcast path instead of the delayed task.
     */
    public static boolean hasAppMusic;
    /**
     * Always set for type 0, and for types 2 to 6 only when the named package is installed. The
     * delayed task sends the key only when this is true, so a generic-player fallback never gets
     * one.
     */
    public static boolean hasMusicPlay;

    /**
     * Delay in milliseconds before the play key. Each startMusic sets it to 9000 before the
     * delayed task is posted.
     */
    private static int mStartTime = 4000;

    /**
     * All launches, lookups and the posting of the delayed task sit in one try block. An
     * exception, such as no activity handling the generic action, therefore skips the rest of the
     * call and is only printed. A musicType outside 0 to 8 launches nothing, and its delayed task
     * finds no flag set.
     */
    public static void startMusic(Context context, int musicType, String address){
        try {
            // The flags are static and reset here, so a second call within the delay changes what
            // the first call's pending task sees.
            hasPlay = false;
            hasDouyin = false;
            hasAppMusic = false;
            hasMusicPlay = false;
            mStartTime = 9000;
            if (musicType == 0){
                hasMusicPlay = true;
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                // Moves the first task, among up to 100 returned, whose top activity is in this
                // app's package to the front; moveTaskToFront needs the REORDER_TASKS permission.
                // The same scan repeats in every branch except type 1 and again in the delayed
                // task.
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                hasPlay = true;
                // Type 0 always uses the generic music player action and always counts as a player
                // launch, so it gets the delayed play key.
                Intent playerI = new Intent("android.intent.action.MUSIC_PLAYER");
                playerI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(playerI);


            }else if (musicType == 1){
                // Type 1 launches nothing here; the address is sent by broadcast below.
                hasAppMusic = true;
            }else if(musicType == 2){
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                hasPlay = true;
                // Types 2 to 6 share one pattern. If the named package is installed, its entry
                // activity is started by explicit class name and hasMusicPlay is set; otherwise
                // the generic player action is started and no key is sent later.
                if (LocationUtil.isAvilible(context,"com.kugou.android")){
                    hasMusicPlay = true;
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.kugou.android", "com.kugou.android.app.splash.SplashActivity");
                    context.startActivity(intent);
                }else {
                    Intent playerI = new Intent("android.intent.action.MUSIC_PLAYER");
                    playerI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(playerI);
                }
            }else if(musicType == 3){
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                if (LocationUtil.isAvilible(context,"com.netease.cloudmusic")){
                    hasMusicPlay = true;
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.netease.cloudmusic", "com.netease.cloudmusic.activity.LoadingActivity");
                    context.startActivity(intent);
                }else {
                    Intent playerI = new Intent("android.intent.action.MUSIC_PLAYER");
                    playerI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(playerI);
                }
            }else if(musicType == 4){
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                if (LocationUtil.isAvilible(context,"com.tencent.qqmusic")){
                    hasMusicPlay = true;
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.tencent.qqmusic", "com.tencent.qqmusic.activity.AppStarterActivity");
                    context.startActivity(intent);
                }else {
                    Intent playerI = new Intent("android.intent.action.MUSIC_PLAYER");
                    playerI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(playerI);
                }
            }else if(musicType == 5){
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                hasPlay = true;
                // Repeats the 9000 already set at the top of the call, so type 5 waits as long as
                // the other types.
                mStartTime = 9000;
                if (LocationUtil.isAvilible(context,"cn.kuwo.player")){
                    hasMusicPlay = true;
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("cn.kuwo.player", "cn.kuwo.player.activities.EntryActivity");
                    context.startActivity(intent);
                }else {
                    Intent playerI = new Intent("android.intent.action.MUSIC_PLAYER");
                    playerI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(playerI);
                }
            }else if(musicType == 6){
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                if (LocationUtil.isAvilible(context,"fm.xiami.main")){
                    hasMusicPlay = true;
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("fm.xiami.main", "fm.xiami.main.SplashActivity");
                    context.startActivity(intent);
                }else {
                    Intent playerI = new Intent("android.intent.action.MUSIC_PLAYER");
                    playerI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(playerI);
                }
            }else if(musicType == 7){
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                // Types 7 and 8 launch a named package only if it is installed, with no fallback.
                // hasDouyin stops the delayed task from sending a key.
                hasDouyin = true;
                if (LocationUtil.isAvilible(context,"com.tencent.mobileqq")){
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
                    context.startActivity(intent);
                }
            }else if(musicType == 8){
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo appTask: rti){
                    if(appTask.topActivity.getPackageName().equals(context.getPackageName())){
                        int taskId = appTask.id;
                        mActivityManager.moveTaskToFront(taskId, 0);
                        break;
                    }
                }
                hasDouyin = true;
                if (LocationUtil.isAvilible(context,"com.tencent.mm")){
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    context.startActivity(intent);
                }
            }
            // The broadcast carries address under the extra key; address is not used on any other
            // path.
            if (hasAppMusic){
                Intent intent = new Intent(MusicOpenUtil.APP_MUSIC_PLAY);
                intent.putExtra("com.dortevex.EXTRA_ADDRESS", address);
                context.sendBroadcast(intent);
            }else {
                // new Handler() binds to the calling thread's Looper, so startMusic must be called
                // on a thread that has one, such as the main thread. The task captures context and
                // runs mStartTime ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flags are read when the task runs, not when it was posted.
                        if (hasDouyin){
                            return;
                        }
                        // This runs after startMusic has returned, so any exception here except
                        // the IOException caught below falls outside startMusic's try block.
                        if (hasMusicPlay) {
                            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(100);
                            for (ActivityManager.RunningTaskInfo appTask : rti) {
                                if (appTask.topActivity.getPackageName().equals(context.getPackageName())) {
                                    int taskId = appTask.id;
                                    mActivityManager.moveTaskToFront(taskId, 0);
                                    break;
                                }
                            }
                            try {
                                // Send a media "play" key event to the started player
                                Runtime.getRuntime().exec("input keyevent 126");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, mStartTime);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }





    /**
     * Injects a media play/pause key press and release through Instrumentation. sendKeyDownUpSync
     * blocks until the event is handled and may not be called on the main thread, so it runs on a
     * new thread. Failures are only printed, and the caller is not told.
     */
    public static void sendKeyEvent() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } }.start();
    }

    /**
     * Starts the named package's splash activity by explicit class name only when isAvilible finds
     * the package installed; otherwise it does nothing.
     */
    public static void startDouyin(Context context){
        if (LocationUtil.isAvilible(context,"com.ss.android.ugc.aweme")){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.splash.SplashActivity");
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same component as the musicType 7 launch, but moves no task and sets no flags.
     */
    public static void startQQ(Context context){
        if (LocationUtil.isAvilible(context,"com.tencent.mobileqq")){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same component as the musicType 8 launch and does nothing when the package is
     * absent.
     */
    public static void startWeiXin(Context context){
        if (LocationUtil.isAvilible(context,"com.tencent.mm")){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            context.startActivity(intent);
        }
    }
}
