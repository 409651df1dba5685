/*
 * Plays guide audio in a started Android service and mirrors playback in an ongoing notification
 * with play/pause, previous and next buttons. Callers reach the live instance through getInstance
 * and drive it with toggle, seek, next and prev. toggle stores the exhibit, guide list and playing
 * guide, which the notification broadcasts, the completion handler and next/prev reuse later. Each
 * state change updates the notification's remote view and goes to weakly held PlayAudioListener
 * objects, while a timer polls the MediaPlayer for progress. A second part downloads guide audio
 * into the cache directory and keeps one pending promise per guide id and per exhibit id, so
 * repeat requests share the same download.
 */
package cn.zendalin.exibitour;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.Guide;
import cn.zendalin.exibitour.promise.Deferred;
import cn.zendalin.exibitour.promise.ProgressCallback;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseCallback;
import cn.zendalin.exibitour.promise.PromiseCompleteCallback;
import cn.zendalin.exibitour.promise.PromiseException;
import cn.zendalin.exibitour.promise.PromiseVoidCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AudioService extends Service 
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener
{
    /**
     * These are broadcast actions fired by the notification buttons and handled by receiver.
     * Because the actions differ, the three broadcast PendingIntents stay distinct even though
     * each uses request code 0.
     */
    private static final String TOGGLE_INTENT = "cn.zendalin.exibitour.AudioService.toggle";
    private static final String PREV_INTENT = "cn.zendalin.exibitour.AudioService.prev";
    private static final String NEXT_INTENT = "cn.zendalin.exibitour.AudioService.next";


    /**
     * Set in the constructor and cleared in onDestroy, so it is null before the system creates the
     * service and after it is destroyed; callers of getInstance must handle null.
     */
    private static AudioService instance;

    static public AudioService getInstance()
    {
        return instance;
    }

    /**
     * Starts the service only when no instance exists; startService is asynchronous, so
     * getInstance can still return null right after this call.
     */
    public static void startAudioService(Context context)
    {
        if (instance == null) 
        {
            Intent intent = new Intent(context, AudioService.class);
            context.startService(intent);
        }
    }


    /**
     * onUpdateProgress is called from the Timer thread; the other callbacks run on the thread of
     * whoever called toggle, the broadcast receiver or the MediaPlayer callbacks.
     */
    public interface PlayAudioListener
    {
        void onPlay(Guide guide);
        void onPause(Guide guide);
        /**
         * totalTime and time are whole seconds (milliseconds divided by 1000 with integer
         * division), passed as floats.
         */
        void onUpdateProgress(Guide guide, boolean seekable,
                              float totalTime, float time);
        void onStop(Guide guide);
    }

    RemoteViews notificationRemoteView;
    NotificationManager notificationManager;
    Notification notification;

    /**
     * Weak references let listeners be garbage collected without unregistering. The Vector is also
     * locked explicitly while iterating because the timer thread and other callers fire events
     * concurrently.
     */
    List<WeakReference<PlayAudioListener>> listeners = new Vector<>();

    /**
     * Guide currently loaded in the player, or null before the first toggle or after a data source
     * failure; next, prev and the notification buttons all work relative to it.
     */
    Guide playingGuide;

    /**
     * Context from the last toggle call, reused by the broadcast receiver, next, prev and the
     * notification's open intent.
     */
    Exibit exibit;
    List<Guide> guides;

    MediaPlayer player = new MediaPlayer();

    Timer timer = new Timer();

    /**
     * playerIsPreparing is true between prepareAsync and onPrepared. startAfterPreparing records
     * whether playback is still wanted once preparation ends, so a toggle during preparation only
     * flips this flag instead of calling start or pause on an unprepared player.
     */
    boolean playerIsPreparing = false;
    boolean startAfterPreparing = false;

    public AudioService()
    {
        instance = this;
    }

    /*
     * service life cycle
     */
    @Override
    public void onCreate ()
    {
        super.onCreate();
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Listeners are attached before the first prepareAsync so onPrepared and onCompletion
        // drive the start-after-prepare and auto-advance logic.
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.reset();

        // Polls every 800 ms on the Timer's own thread, starting immediately; progress is reported
        // only while the player is playing, so paused or preparing states keep the last shown
        // values.
        this.timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run() 
            {
                if (AudioService.this.player.isPlaying()) 
                {
                    // Example: a duration of 125400 ms and a position of 30900 ms give totalTime
                    // 125 and time 30.
                    int totalTime= AudioService.this.player.getDuration() / 1000;
                    int time = AudioService.this.player.getCurrentPosition() / 1000;

                    AudioService.this.fireOnUpdateProgress(playingGuide, true,
                                                           totalTime, 
                                                           time);
                }
            }
        },
        0,
        800);


        IntentFilter filter = new IntentFilter();   
        filter.addAction(TOGGLE_INTENT);
        filter.addAction(PREV_INTENT);
        filter.addAction(NEXT_INTENT);

        // The receiver stays registered for the service's whole life and is unregistered in
        // onDestroy.
        this.registerReceiver(this.receiver, filter);
    }

    @Override
    public void onDestroy ()
    {
        // Cancelling the timer first keeps further polling tasks from calling into the player once
        // it is released.
        this.timer.cancel();
        this.player.release();

        AudioService.instance = null;

        this.unregisterReceiver(this.receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        //no bind supported
        return null;
    }

    // broadcast receiver
    private final static int NOTIFICATION_DEFAULT = 0;
    /**
     * All three actions are ignored until a guide has been toggled. A toggle broadcast passes
     * false, so pausing from the notification keeps the notification but lets it be swiped away.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if ( intent.getAction().equals(TOGGLE_INTENT)
                 && AudioService.this.playingGuide != null )
            {
                AudioService.this.toggle(AudioService.this.exibit,
                                         AudioService.this.guides,
                                         AudioService.this.playingGuide,
                                         false);
            }

            if ( intent.getAction().equals(PREV_INTENT)
                 && AudioService.this.playingGuide != null )
            {
                AudioService.this.prev();
            }

            if ( intent.getAction().equals(NEXT_INTENT)
                 && AudioService.this.playingGuide != null )
            {
                AudioService.this.next();
            }
        }
    };

    // Notification controller
    void notificationPlayGuide(Guide guide)
    {
        // The remote view is created lazily and dropped by clearNotification(true), so after a
        // forced clear the next play builds a fresh view and notification.
        if (this.notificationRemoteView == null) 
        {
            this.notificationRemoteView= new RemoteViews(this.getPackageName(),
                                                         R.layout.player_notification_layout);
        }

        // Tapping the notification fires a view intent on the app's player URI built from the
        // current exhibit's object id; this.exibit must already be set, which toggle does before
        // calling here.
        PendingIntent openIntent= PendingIntent.getActivity(this.getApplicationContext(),
                                                            0,
                                                            new Intent(Intent.ACTION_VIEW,
                                                                       Uri.parse("zendalin.cn://player/"+
                                                                                 this.exibit.getObjectId()+
                                                                                 "#play")),
                                                            0);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same action, so each call
        // rebuilds the three button intents.
        PendingIntent togglePendingIntent= PendingIntent.getBroadcast(this.getApplicationContext(),
                                                                      0,
                                                                      new Intent(TOGGLE_INTENT),
                                                                      PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent prevPendingIntent= PendingIntent.getBroadcast(this.getApplicationContext(),
                                                                    0,
                                                                    new Intent(PREV_INTENT),
                                                                    PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent nextPendingIntent= PendingIntent.getBroadcast(this.getApplicationContext(),
                                                                    0,
                                                                    new Intent(NEXT_INTENT),
                                                                    PendingIntent.FLAG_CANCEL_CURRENT);

        this.notificationRemoteView.setTextViewText(R.id.name, guide.getName());
        // The pause icon is shown because this method is only called when playback starts or is
        // requested.
        this.notificationRemoteView.setImageViewResource(R.id.playPauseImage,
                                                         R.drawable.pause);


        this.notificationRemoteView.setOnClickPendingIntent(R.id.playPauseImage,
                                                            togglePendingIntent);
        this.notificationRemoteView.setOnClickPendingIntent(R.id.backward,
                                                            prevPendingIntent);
        this.notificationRemoteView.setOnClickPendingIntent(R.id.forward,
                                                            nextPendingIntent);

        // The notification is built once and then reused; only its remote view content and its
        // content intent change afterwards.
        if (this.notification == null) 
        {
            Notification.Builder builder = new Notification.Builder(this)
            .setOngoing(true)
            .setSmallIcon(R.drawable.notification)
            .setContentText(guide.getName())
            .setContentIntent(openIntent)
            .setContent(this.notificationRemoteView);

            this.notification= builder.getNotification();
        }
        // Assigned on every call because the builder set it only when the notification was first
        // built, and the exhibit may have changed since.
        this.notification.contentIntent= openIntent;

        // Every notify in this class uses the same id, so each update replaces the one
        // notification instead of adding another.
        this.notificationManager.notify(NOTIFICATION_DEFAULT, this.notification);

        // The poster loads asynchronously; when the bitmap arrives the view is updated and the
        // notification is posted again.
        guide.getPoster().image(this.getCacheDir())
        .then(new PromiseVoidCallback<Bitmap>()
            {
                @Override
                public void handleResult(Bitmap result) throws Exception 
                {
                    AudioService.this.notificationRemoteView.setImageViewBitmap(R.id.poster,
                                                                                result);
                    AudioService.this.notificationManager.notify(NOTIFICATION_DEFAULT,
                                                                 AudioService.this.notification);
                }
            });
    }

    /**
     * force cancels the notification and discards the view and notification so the next play
     * rebuilds them. Otherwise the notification stays visible but loses its ongoing flag, so it
     * can be swiped away. Synchronized with fireOnUpdateProgress so the timer thread cannot update
     * fields while they are being cleared.
     */
    public synchronized void clearNotification(boolean force)
    {
        if (force) 
        {
            this.notificationManager.cancel(NOTIFICATION_DEFAULT);
            this.notificationRemoteView= null;
            this.notification= null;
        }
        else if (this.notification != null)
        {
            this.notification.flags&= ~Notification.FLAG_ONGOING_EVENT;

            this.notificationManager.notify(NOTIFICATION_DEFAULT,
                                            this.notification);
        }
    }

    // audio controller
    public void toggle(Exibit exibit, List<Guide> guides, Guide toggleGuide, boolean clearNotification)
    {
        // Toggling the current guide pauses or resumes it. Toggling any other guide stops the
        // current one and loads the new one from its cache file when present, otherwise streams it
        // from its URL. clearNotification only matters when pausing: true removes the
        // notification, false leaves it dismissable.
        try 
        {
            this.exibit= exibit;
            this.guides= guides;

            if (toggleGuide.equals(this.playingGuide)) 
            {
                // While preparing, the player cannot be started or paused, so only the wish is
                // flipped for onPrepared to read. Example: toggle guide A (preparing, start
                // wanted), then toggle A again (start no longer wanted, listeners get onPause),
                // and onPrepared does not start the player.
                if (this.playerIsPreparing) 
                {
                    if (this.startAfterPreparing) 
                    {
                        this.startAfterPreparing= false;

                        this.fireOnPause(toggleGuide);
                        this.clearNotification(clearNotification);
                    }
                    else 
                    {
                        this.startAfterPreparing= true;

                        this.fireOnPlay(toggleGuide);
                        this.notificationPlayGuide(toggleGuide);
                    }
                }
                else
                {
                    if (this.player.isPlaying()) 
                    {
                        this.player.pause();
                        this.fireOnPause(toggleGuide);
                        this.clearNotification(clearNotification);
                    }
                    else 
                    {
                        this.player.start();
                        this.fireOnPlay(toggleGuide);
                        this.notificationPlayGuide(toggleGuide);
                    }
                }
            }
            else 
            {
                // Listeners are told the previous guide stopped; on the first toggle this passes
                // null.
                this.fireOnStop(this.playingGuide);

                this.playingGuide = toggleGuide;

                // reset returns the player to its idle state, which setDataSource requires,
                // whatever state the previous guide left it in.
                this.player.reset();
                
                if (isGuideDownloaded(toggleGuide)) 
                {
                    File file= this.getDownloadedGuideFile(toggleGuide);
                    // The stream can be closed right after setDataSource because the player keeps
                    // its own reference to the file descriptor.
                    FileInputStream fis = new FileInputStream(file);
                    try
                    {
                        this.player.setDataSource(fis.getFD());
                    }
                    finally
                    {
                        fis.close();
                    }
                    Log.i("AudioService", "start play file: "+file);
                }
                else 
                {
                    Uri uri= toggleGuide.getAudio().getUrl();
                    this.player.setDataSource(this,
                                              uri);
                    Log.i("AudioService", "start play online: "+uri);
                }

                this.player.prepareAsync();
                this.playerIsPreparing = true;
                this.startAfterPreparing = true;
                
                // Listeners get onPlay at once, before any audio is heard, since playback has only
                // been requested at this point.
                this.fireOnPlay(toggleGuide);
                this.notificationPlayGuide(toggleGuide);
            }
        }
        catch(IOException ex)
        {
            // On a data source failure no guide is chosen, so toggling the guide again opens it
            // again instead of starting an idle player.
            Log.d("AudioService", "setDataSource failed", ex);
            this.playingGuide = null;
            this.fireOnStop(null);
        }
    }

    /**
     * time is in seconds, matching onUpdateProgress, and is converted to milliseconds for seekTo;
     * a seek for any guide other than the playing one is ignored.
     */
    public void seek(Guide guide, int time)
    {
        if (guide.getObjectId().equals(this.playingGuide.getObjectId())) 
        {
            this.player.seekTo(time*1000);
        }
    }

    /**
     * Finds the playing guide by object id and toggles the one after it. The loop stops before the
     * last index, so when the last guide, or a guide not in the list, is playing nothing happens
     * and false is returned. Example: with guides [A, B, C] and B playing, index 1 matches and C
     * is toggled.
     */
    public boolean next()
    {
        for (int index = 0;
             index < this.guides.size() - 1;
             ++index) 
        {
            if (this.playingGuide.getObjectId().equals(this.guides.get(index).getObjectId())) 
            {
                Guide nextGuide = this.guides.get(index + 1);

                Log.i("AudioService", "next guide is: "+nextGuide.getName()+"("+nextGuide.getObjectId()+")");
                
                this.toggle(this.exibit,
                            this.guides,
                            nextGuide,
                            true);

                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of next starting at index 1, so the first guide has no predecessor and false is
     * returned.
     */
    public boolean prev()
    {
        for (int index = 1;
             index < this.guides.size();
             ++index) 
        {
            if (this.playingGuide.getObjectId().equals(this.guides.get(index).getObjectId())) 
            {
                Guide prevGuide = this.guides.get(index - 1);

                Log.i("AudioService", "prev guide is: "+prevGuide.getName()+"("+prevGuide.getObjectId()+")");
                
                this.toggle(this.exibit,
                            this.guides,
                            prevGuide, 
                            true);

                return true;
            }
        }

        return false;
    }
    
    /**
     * Ignores a listener that is already registered and prunes collected references while
     * scanning; only this method removes stale entries, and the fire methods just skip them.
     */
    public void addPlayAudioListener(PlayAudioListener listener)
    {
        synchronized(this.listeners)
        {
            for (Iterator<WeakReference<PlayAudioListener>> iter = this.listeners.iterator();
                 iter.hasNext();) 
            {
                WeakReference<PlayAudioListener> listenerRef = iter.next();

                if (listenerRef.get() == null) 
                    iter.remove();

                if (listenerRef.get() == listener) 
                    return;
            }

            this.listeners.add( new WeakReference<PlayAudioListener>(listener) );
        }
    }
    
    /*
     * event
     */
    @Override
    public void onPrepared(MediaPlayer mp) 
    {
        this.playerIsPreparing = false;

        // Starts only if no toggle cancelled the request during preparation.
        if (this.startAfterPreparing) 
        {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) 
    {
        // Auto-advances to the next guide. At the end of the list, listeners get onStop for the
        // finished guide and the notification is removed.
        if (!this.next()) 
        {
            this.fireOnStop(this.playingGuide);
            this.clearNotification(true);
        }
    }
    
    /*
     * event
     */
    void fireOnPlay(Guide guide)
    {
        // Each fire method changes the play/pause icon only when a notification exists. It then
        // calls every live listener while holding the list's lock, so adds cannot change the list
        // mid-loop.
        if (this.notificationRemoteView != null && this.notification != null) 
        {
            this.notificationRemoteView.setImageViewResource(R.id.playPauseImage,
                                                             R.drawable.pause);
            this.notificationManager.notify(NOTIFICATION_DEFAULT, 
                                            this.notification);
        }

        synchronized(this.listeners)
        {
            for (WeakReference<PlayAudioListener> listenerRef : this.listeners ) 
            {
                if (listenerRef.get() != null) 
                    listenerRef.get().onPlay(guide);
            }
        }
    }

    void fireOnPause(Guide guide)
    {
        if (this.notificationRemoteView != null && this.notification != null) 
        {
            this.notificationRemoteView.setImageViewResource(R.id.playPauseImage,
                                                             R.drawable.play);
            this.notificationManager.notify(NOTIFICATION_DEFAULT, 
                                            this.notification);
        }

        synchronized(this.listeners)
        {
            for (WeakReference<PlayAudioListener> listenerRef : this.listeners ) 
            {
                if (listenerRef.get() != null) 
                    listenerRef.get().onPause(guide);
            }
        }
    }

    void fireOnStop(Guide guide)
    {
        if (this.notificationRemoteView != null && this.notification != null) 
        {
            this.notificationRemoteView.setImageViewResource(R.id.playPauseImage,
                                                             R.drawable.play);
            this.notificationManager.notify(NOTIFICATION_DEFAULT,
                                            this.notification);
        }

        synchronized(this.listeners)
        {
            for (WeakReference<PlayAudioListener> listenerRef : this.listeners ) 
            {
                if (listenerRef.get() != null) 
                    listenerRef.get().onStop(guide);
            }
        }
    }

    /**
     * Synchronized because it runs on the Timer thread while clearNotification may null the
     * notification fields on another thread.
     */
    synchronized void fireOnUpdateProgress(Guide guide, boolean seekable, float totalTime, float time)
    {
        if (this.notificationRemoteView != null && this.notification != null) 
        {
            String remainText;

            // Example: totalTime 125 and time 30 leave 95 seconds, shown as -01:35, with the bar
            // at 30 of 125. Otherwise the bar becomes indeterminate and dashed text is shown.
            if (totalTime > 0
                && time >= 0)
            {
                remainText= String.format("-%02d:%02d",
                                          (int)(totalTime - time) / 60, (int)(totalTime - time) % 60);
                this.notificationRemoteView.setProgressBar(R.id.progressBar,
                                                           (int)totalTime,
                                                           (int)time, 
                                                           false);
            }
            else
            {
                remainText = "---:--";
                this.notificationRemoteView.setProgressBar(R.id.progressBar,
                                                           100,
                                                           0,
                                                           true);
            }

            this.notificationRemoteView.setTextViewText(R.id.remainTime, remainText);

            this.notificationManager.notify(NOTIFICATION_DEFAULT,
                                            this.notification);
        }

        synchronized(this.listeners)
        {
            for (WeakReference<PlayAudioListener> listenerRef : this.listeners ) 
            {
                if (listenerRef.get() != null) 
                    listenerRef.get().onUpdateProgress(guide, seekable, totalTime, time);
            }
        }
    }

    /*
     * cache
     */
    public boolean isGuideDownloaded(Guide guide)
    {
        // A guide counts as downloaded when its audio's local file in the cache directory exists.
        return guide.getAudio().getLocalFile(this.getCacheDir()).exists();
    }

    /**
     * Returns true for an empty iterable.
     */
    public boolean isGuidesDownloaded(Iterable<Guide> guides)
    {
        for (Guide guide : guides ) 
        {
            if (!this.isGuideDownloaded(guide)) 
                return false;
        }

        return true;
    }

    public File getDownloadedGuideFile(Guide guide)
    {
        return guide.getAudio().getLocalFile(this.getCacheDir());
    }

    /**
     * Only existing files are deleted; guides without a cached file are skipped.
     */
    public void deleteGuides(Iterable<Guide> guides)
    {
        for (Guide guide : guides) 
        {
            File file= guide.getAudio().getLocalFile(this.getCacheDir());

            if (file.exists()) 
            {
                file.delete();
            }
        }
    }

    /**
     * Pending downloads keyed by guide object id and by exhibit id; entries are removed when their
     * promise completes, so a later request starts anew.
     */
    final Map<String, Promise<Void>> downloadGuide= new HashMap<>();
    final Map<String, Promise<Void>> downloadExibit= new HashMap<>();

    /**
     * Returns the running exhibit download so a caller can attach to it, or null when none is
     * running.
     */
    public Promise<Void> getDownloadExibitPromise(String exibitId)
    {
        if (this.downloadExibit.containsKey(exibitId)) 
        {
            return this.downloadExibit.get(exibitId);
        }

        return null;
    }

    /**
     * Downloads the guides one after another and reports overall progress weighted by each audio's
     * size. A second call for the same exhibit while one runs returns the same promise and ignores
     * the new guides. guides is iterated twice, once to sum sizes and once to download, so it must
     * yield the same sequence both times.
     */
    public Promise<Void> downloadExibit(final String exibitId, Iterable<Guide> guides) 
    { 
        if (this.downloadExibit.containsKey(exibitId)) 
        {
            return this.downloadExibit.get(exibitId);
        }
        else 
        {
            final Deferred<Void> total= new Deferred<>();

            // If all sizes are 0 the sum is 0 and no progress is reported.
            float totalSize= 0.0f;

            for ( Guide guide : guides ) 
            {
                totalSize+= guide.getAudio().getSize();
            }

            final float finalTotalSize= totalSize;
            final Iterator<Guide> iterator = guides.iterator();

            // Each call downloads the next guide and chains itself with then(this) to run again
            // after that download finishes, so guides download in sequence. When the iterator is
            // exhausted it resolves the overall promise. completeSize accumulates the sizes of
            // finished guides.
            final PromiseCallback<Void, Void> downloadNextCallback= new PromiseCallback<Void, Void>() 
            {
                float completeSize= 0.0f;

                @Override
                public Promise<Void> processResult(Void result) throws Exception 
                {
                    Promise<Void> nextPromise= null;

                    if (iterator.hasNext()) 
                    {
                        final Guide guide= iterator.next();
                        final float currentSize= guide.getAudio().getSize();

                        nextPromise= downloadGuide(guide)
                                .progress( new ProgressCallback()
                                {
                                    @Override
                                    public void onProgress(float progress)
                                    {
                                        // Example: sizes 100 and 300 give a total of 400; halfway
                                        // through the second guide, progress is (100 + 300 × 0.5)
                                        // / 400 = 0.625.
                                        if (finalTotalSize > 0)
                                            total.notify((completeSize + (currentSize * progress)) / finalTotalSize);
                                    }
                                } )
                                .then( new PromiseVoidCallback<Void>()
                                {
                                    @Override
                                    public void handleResult(Void result) throws Exception 
                                    {
                                        completeSize+= currentSize;
                                    }
                                } )
                                .then(this)
                                .fail( new PromiseVoidCallback<PromiseException>()
                                {
                                    // A failure in the chain rejects the whole exhibit download.
                                    @Override
                                    public void handleResult(PromiseException result) throws Exception 
                                    {
                                        total.reject(result);  
                                    }
                                } );
                    }
                    else 
                    {
                        total.resolve(null);
                    }

                    return nextPromise;
                }
            };

            // 开始下载
            Promise.fulfilled(null).voidify().then(downloadNextCallback);

            // Whether the download resolves or rejects, its map entry is removed so a later call
            // can retry.
            total.always( new PromiseCompleteCallback()
            {
                public void onComplete()
                {
                    AudioService.this.downloadExibit.remove(exibitId);
                }
            } );

            this.downloadExibit.put(exibitId, total);

            return total;
        }
    }

    /**
     * Returns the pending download for this guide if one exists and has not been rejected.
     * Otherwise it returns a fulfilled promise when the file is cached, or starts a new cache
     * update. Only real downloads are stored in the map, and each removes itself on completion.
     */
    public Promise<Void> downloadGuide(final Guide guide)
    {
        Promise<Void> promise = this.downloadGuide.get(guide.getObjectId());

        if (promise == null || promise.rejected()) 
        {
            if (this.isGuideDownloaded(guide)) 
            {
                promise = Promise.fulfilled(null);
            }
            else 
            {
                promise = guide.getAudio().updateCache(AudioService.this.getCacheDir())
                                           .always( new PromiseCompleteCallback()
                                            {
                                                @Override
                                                public void onComplete()
                                                {
                                                    AudioService.this.downloadGuide.remove(guide.getObjectId());
                                                }
                                            } );

                this.downloadGuide.put(guide.getObjectId(), promise);
            }
        }

        return promise;
    }
}
