/*
 * Runs a loopback TCP server on port 5777 that serves one-line text commands, one connection at a
 * time, on a single accept thread. "<mac> x y z id" stores a debug point for a station in
 * Config.debugPoints. "<mac> stop" removes that point and logs it. "<mac> fetch" sends a
 * DataFetcher for every monitor point to a thread pool, waits on a shared semaphore, then writes
 * back each collected record. start() and stop() open and close the socket, and the collection
 * field is shared with the running thread.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.ConfigFetcher;
import com.zenrera.indoorroute.DataFetcher;
import com.zenrera.indoorroute.IMonitorPointsCollection;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.IRecordsCache;
import com.zenrera.indoorroute.Log;
import com.zenrera.indoorroute.Record;
import com.zenrera.indoorroute.RecordsCache;
import com.zenrera.indoorroute.Semaphore;
import com.zenrera.indoorroute.WifiStation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SamplesCreateServer {

			/**
			 * volatile because a later start() call may replace the collection while the accept
			 * thread reads it.
			 */
			volatile IMonitorPointsCollection collection;
			ServerSocket serverSocket = null;

			Thread thread = null;

			/**
			 * A call while already running only swaps the collection. If the bind fails, thread
			 * stays null, so start() can be tried again.
			 */
			public void start(IMonitorPointsCollection collection) {
				this.collection = collection;

				if (thread != null)
					return;

				try {
					// Loopback only: the server asks no one who they are.
					serverSocket = new ServerSocket(5777, 50, InetAddress.getLoopbackAddress());
					serverSocket.setReuseAddress(true);
					thread = new Thread(serverRunnable);
					thread.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			/**
			 * Closing the socket makes accept() throw, which ends the loop. Clearing thread lets
			 * start() create a new one; the old thread is not waited for.
			 */
			public void stop() {
				if (thread == null)
					return;

				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				thread = null;
			}

			Runnable serverRunnable = new Runnable() {

				@Override
				public void run() {

					// The pool is sized once from the collection at thread start, with a minimum
					// of one so an empty collection still yields a valid pool.
					ExecutorService es = Executors
							.newFixedThreadPool(Math.max(1, collection.size()));
					try {

						Log.println(1, "SamplesCreateServer started ");
						Socket client = null;

						// Connections are handled in turn, so a fetch blocks every later client
						// until its wait ends.
						while (null != (client = serverSocket.accept())) {
							try {
							BufferedReader in = new BufferedReader(
									new InputStreamReader(
											client.getInputStream()));
							PrintWriter out = new PrintWriter(
									client.getOutputStream(), true);

							String line = in.readLine();
							if (line == null || line.isEmpty()) {
								out.print("expect [<mac> <x> <y> <z> <node id>] or [<mac> stop] or [<mac> fetch]\n");
							} else {
								Log.println(1, "Got " + line);
								// Fields are split on single spaces, so "aa:bb  stop" becomes
								// three fields, including an empty one, and gets the usage reply.
								String[] data = line.split(" ");
								if (data.length <= 1) {
									out.print("expect [<mac> <x> <y> <z> <node id>] or [<mac> stop] or [<mac> fetch]\n");
								} else {
									// The MAC is lowercased so debugPoints keys match regardless
									// of case.
									String clientMac = data[0].toLowerCase();
									if (data.length == 2) {
										if (data[1].equalsIgnoreCase("stop")) {
											// An unknown MAC still gets "." and nothing is logged.
											IRPoint p = Config.debugPoints.get(clientMac);
											Config.debugPoints.remove(clientMac);
											if(p != null) Config.updateDebugPointsLog(p);
											out.print(".\n");
										} else if (data[1]
												.equalsIgnoreCase("fetch")) {
											IRecordsCache dc = new RecordsCache();
											RecordsCache rc = new RecordsCache();
											Semaphore semaphore = new Semaphore(
													0);
											WifiStation wstation = new WifiStation();
											
											for (String p : collection
													.getPointsAddresses()) {
												DataFetcher dfetcher;
												dfetcher = new DataFetcher(
														collection.getPointByAddress(p),
														semaphore, dc, rc, clientMac);
												es.submit(dfetcher);
											}

											// Waits for one permit per monitor point, with Config
											// fetchDataTimeout as the bound. An interrupt is only
											// printed, and whatever dc holds is still written out.
											try {
												semaphore
														.acquire(
																collection
																		.size(),
																Config.getConfig().fetchDataTimeout);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											dc.closeCache(true);
											

											wstation.timestamp = System.currentTimeMillis();
											Set<String> clients = dc.getClients();
											if (clients.size() > 0) {
												for (String cl : clients) {
													ArrayList<Record> recs = dc.get(cl);
													if (recs != null) {
														for (Record r : recs) {
															// Each record is written on its own line in its
															// toString form.
															out.print(r
																	.toString()
																	+ "\n");
														}
													}
												}
											}
											dc.closeCache(false);
										}
									} else if (data.length == 5) {
										// A station with an active debug point must send stop
										// before new coordinates are accepted.
										if (Config.debugPoints.containsKey(clientMac.toLowerCase()))
											out.print("stop records first\n");
										else {
											try {
												// x and y are integers run through
												// convertCoordinate, and z is used as is. The node
												// id is parsed only so that a non-integer fifth
												// field gets the usage reply. Example: "AA:BB 120 40
												// 2 7" stores a point with z 2.0 under "aa:bb".
												double x = ConfigFetcher
														.convertCoordinate(
																Integer.parseInt(data[1]),
														Config.getConfig());
												double y = ConfigFetcher
														.convertCoordinate(
																Integer.parseInt(data[2]),
														Config.getConfig());
												double z = Integer
														.parseInt(data[3]);
												int nodeID = Integer.parseInt(data[4]);

												Config.debugPoints.put(clientMac,
														new IRPoint(
																x, y, z));
												out.print(".\n");
											} catch (NumberFormatException e) {
												out.print("expect [<mac> <x> <y> <z> <node id>] or [<mac> stop] or [<mac> fetch]\n");
											}
										}
									} else
										out.print("expect [<mac> <x> <y> <z> <node id>] or [<mac> stop] or [<mac> fetch]\n");
								}
							}
							out.close();
							in.close();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									// Runs even after an IOException, so each client socket is
									// closed.
									client.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						Log.println(1, "SamplesCreateServer done. ");

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// stop() closes the socket, so accept() throws; the pool ends either way.
						es.shutdown();
					}

				}
			};
}
