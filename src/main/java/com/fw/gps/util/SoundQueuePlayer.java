/*
 * Plays a queue of raw sound resources one after another through a single MediaPlayer, shared as
 * one instance per process. One static lock guards instance creation, the queue and the player.
 * Each completion drops the finished head entry and starts the next one.
 */
package com.fw.gps.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SoundQueuePlayer implements MediaPlayer.OnCompletionListener {
	private MediaPlayer player;
	private Context context;
	private List<String> queue;
	private static SoundQueuePlayer instance;
	private static Lock lock;
	
	static {
		lock = new ReentrantLock();
		instance = null;
	}
	
	/**
	 * The first caller's context is kept and used for every later call on the instance.
	 */
	public static SoundQueuePlayer getInstance(Context context) {
		lock.lock();
		{
			if(instance == null) {
				instance = new SoundQueuePlayer(context);
			}
		}
		lock.unlock();
		return instance;
	}
	
	public SoundQueuePlayer(Context context) {
		this.context = context;
		queue = new LinkedList<>();
	}
	
	public void stop() {
		lock.lock();
		{
			if(queue != null && queue.size() > 0) {
				queue.clear();
			}
			
			// Only a player that is currently playing is stopped and released here.
			if(player != null && player.isPlaying()) {
				player.stop();
				player.release();
				player = null;
			}
		}
		lock.unlock();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("onCompletion", "onCompletion");
		lock.lock();
		{
			if(queue != null && queue.size() > 0) {
				queue.remove(0);
			}
			
			// The finished player is released before the next one is created, so at most one is
			// held.
			player.release();
			player = null;
			
			// queue entries are raw resource ids
			if(queue.size() > 0) {
				player = MediaPlayer.create(context, Integer.parseInt(queue.get(0)));
				player.setOnCompletionListener(this);
				player.start();
			}
		}
		lock.unlock();
	}
}
