package com.norrenor.openfire.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Packet;

/**
 * An IM service that takes the packets of one collector of the XMPP connection, on a thread of its
 * own, while the service runs; it waits while there is no connection yet.
 */
abstract class PacketService extends Service implements Runnable {
	private volatile boolean running;

	abstract PacketCollector getCollector();

	abstract void onPacket(Packet packet);

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		new Thread(this, getClass().getSimpleName()).start();
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void run() {
		while (running) {
			PacketCollector collector = getCollector();
			if (collector == null) {
				SystemClock.sleep(500);
				continue;
			}
			Packet packet = collector.nextResult(500);
			if (packet != null) {
				onPacket(packet);
			}
		}
	}
}
