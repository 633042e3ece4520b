/*
 * Polls one monitor point over TCP and stores per-device readings as Records in a data cache or a
 * probe cache. run connects fetchDataCount times and reads lines until the stream ends. It filters
 * them by the optional MAC, by duplicates and by packet age, then stamps the point's update time.
 * An IOException or a malformed number ends all remaining rounds, and the semaphore is released
 * however run ends.
 */
package com.zenrera.indoorroute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class DataFetcher implements Runnable
{

	final MonitorPoint				point;
	final Semaphore					semaphore;
	final IRecordsCache	cacheProbes;
	final IRecordsCache	cacheData;
	/**
	 * When non-null, only lines whose second token equals this value, ignoring case, are stored.
	 */
	final String seekMac;
	
	public DataFetcher(MonitorPoint point, Semaphore semaphore, IRecordsCache cacheData, IRecordsCache cacheProbes)
	{
		this.point = point;
		this.semaphore = semaphore;
		this.cacheData = cacheData;
		this.cacheProbes = cacheProbes;
		seekMac = null;
	}

	public DataFetcher(MonitorPoint point, Semaphore semaphore, IRecordsCache cacheData, IRecordsCache cacheProbes, String mac)
	{
		this.point = point;
		this.semaphore = semaphore;
		this.cacheData = cacheData;
		this.cacheProbes = cacheProbes;
		this.seekMac = mac;
	}

	@Override
	public void run()
	{
		String inputLine = null;
		try
		{
			for (int i = 0; i < Config.getConfig().fetchDataCount; i++)
			{
				Socket kkSocket = new Socket();
				try
				{
				kkSocket.setSoTimeout(Config.getConfig().monitorSocketTimeout);
				// Both sets are recreated for each connection, so a MAC is stored at most once per
				// kind in each round.
				Set<String> alreadySetMacs = new HashSet<String>();
				Set<String> alreadySetMacsProbe = new HashSet<String>();
				kkSocket.connect(new InetSocketAddress(point.address, Config.getConfig().dataPort), Config.getConfig().monitorSocketTimeout);

				if (!kkSocket.isConnected())
					continue;

				BufferedReader bf = null;
				bf = new BufferedReader(new InputStreamReader(kkSocket.getInputStream()));
				while ((inputLine = bf.readLine()) != null)
				{
					if (!kkSocket.isConnected())
						break;
					if (kkSocket.isInputShutdown())
						break;

					// Index 1 holds the MAC, 2 the reading, 3 the age, 5 the sequence, and 6 a P
					// for probes, so "t m1 60 2 x 9 P" stores a probe with reading 60 divided by
					// point.w, age 2 and sequence 9.
					String[] tokens = inputLine.split(" +");
					if (tokens.length >= 3)
					{
						if (seekMac != null)
						{
							if (!seekMac.equalsIgnoreCase(tokens[1]))
								continue;
						}

						String type = "U";
						IRecordsCache cache = cacheData;
						Set<String> targetAlreadySet = alreadySetMacs;

						if (tokens.length > 6 && tokens[6].equals("P"))
						{
							type = tokens[6];
							cache = cacheProbes;
							targetAlreadySet = alreadySetMacsProbe;
						}

						if (tokens.length < 3)
							continue;

						if (targetAlreadySet.contains(tokens[1]))
							continue;

						long deltaTime = 0;
						if (tokens.length > 3)
						{
							deltaTime = Long.valueOf(tokens[3]);
						}

						long packetSequence = 0;
						if (tokens.length > 5)
						{
							packetSequence = Long.valueOf(tokens[5]);
						}

						if (Config.isDebugOn(tokens[1]))
						{
							Log.println(0, "Point " + point.address + " got p = " + tokens[2] + " time = " + deltaTime + " seq = " + packetSequence + " type = " + type);
						}

						// start saving to main cache
						if (targetAlreadySet == alreadySetMacs)
						{
							alreadySetMacsProbe.add(tokens[1]);
						}
						// A limit of zero or less turns the age filter off.
						if (Config.getConfig().fetchMaxLastPacketSeconds > 0)
						{
							if (deltaTime >= Config.getConfig().fetchMaxLastPacketSeconds)
								continue;
						}

						targetAlreadySet.add(tokens[1]);
						Record r = new Record(point.address, tokens[1], Double.valueOf(tokens[2]) / point.w, tokens[1], deltaTime, packetSequence, type);
						cache.put(tokens[1], r);
					}
				}
				point.updateTime(System.currentTimeMillis());
				}
				finally
				{
					kkSocket.close();
				}
			}
		}
		catch (IOException e)
		{
			if (Config.enableFetchErrorsReport)
			{
				Log.println(0, "Fetch data from " + point.address + " got exception: " + e.getMessage());
			}
		}
		catch(Throwable e)
		{
			try
			{
				if (Config.enableFetchErrorsReport)
				{
					Log.println(0, "Fetch data from " + point.address + " got exception: " + e.getMessage() + " inputLine = " + (inputLine==null?"NULL":inputLine));
				}
				e.printStackTrace();
			}
			catch (Throwable e1)
			{
				if (Config.enableFetchErrorsReport)
				{
					Log.println(0, "Throwable catch failed");
				}
			}
		}
		finally
		{
			semaphore.release();
		}
	}

}
