/*
 * Stores positioning results in an embedded H2 database through one shared connection held by a
 * singleton created when the class loads. The connection opens on first use, creates three tables
 * and a time index if they are missing, and runs with auto-commit off. Callers take a Statement
 * from beginTransaction and pass it to storeRecord, storeStation or setMonitorPointState, which
 * prepare their inserts on that statement's connection. They then hand it to endTransaction, which
 * closes it and commits.
 */
package com.zenrera.indoorroute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DatabaseManager {
	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static DatabaseManager ourInstance = new DatabaseManager();
	private Connection mDBConnection = null;

	private DatabaseManager() {		
	}
	
	/**
	 * Returns null when no connection could be opened or auto-commit cannot be switched off, so
	 * callers must check before passing the statement on.
	 */
	public Statement beginTransaction() {
		Connection c = getConnection();
		if (c == null)
			return null;
		try {
			c.setAutoCommit(false);
			return c.createStatement();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Closes the statement before committing, so the statement must not be used after this call;
	 * everything written through the shared connection since the last commit is committed
	 * together.
	 */
	public void  endTransaction( Statement oper ) {
		Connection c = getConnection();
		if (c == null)
			return;
		try {
			oper.close();
			c.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The statement shares the single connection, which has auto-commit off, so its queries see
	 * uncommitted writes made through that connection.
	 */
	public Statement createQueryStatement() throws SQLException {
		Connection c = getConnection();
		if (c == null)
			return null;
		return c.createStatement();
	}
	
	/**
	 * Synchronized so that concurrent first callers open only one connection. After
	 * closeConnection, the next call reopens it and re-runs the IF NOT EXISTS statements, which
	 * leave existing tables and rows as they are.
	 */
	private synchronized Connection getConnection() {
		if (mDBConnection == null) {
			String DBConnectStr = "jdbc:h2:" + Config.dbName;
			try {	
				
				Class.forName("org.h2.Driver");
				mDBConnection = DriverManager.getConnection(DBConnectStr); 
				Statement stmt = mDBConnection.createStatement();
				stmt.execute("CREATE TABLE IF NOT EXISTS " + Config.dbTableName +
						     "(" +
						     "ID INT PRIMARY KEY AUTO_INCREMENT, " + 
						     Config.dbColMac + " VARCHAR(18), " +  
						     Config.dbColX + " DOUBLE, " +
						     Config.dbColY + " DOUBLE, " +
						     Config.dbColZ + " DOUBLE, " +
						     Config.dbColR + " DOUBLE, " +
						     Config.dbColTime + " BIGINT, " +
						     Config.dbColQuality + " INT, " +
						     Config.dbColAccurate + " INT)");
				stmt.execute("CREATE TABLE IF NOT EXISTS " + Config.dbTableMPStateName +
					     "( " +
					     Config.dbColIP + " VARCHAR(18) PRIMARY KEY, " + 
					     Config.dbColTime + " BIGINT, " +  
					     Config.dbColState + " BOOLEAN )");
				stmt.execute("CREATE TABLE IF NOT EXISTS " + Config.dbTableRawStatName +
					     "( " +
					     "ID INT PRIMARY KEY AUTO_INCREMENT, " + 
					     Config.dbColIP + " VARCHAR(32), " + 
					     Config.dbColTime + " BIGINT, " +  
					     Config.dbColMac + " VARCHAR(18), " +  
					     Config.dbColAccurate + " INT)");
				stmt.execute("CREATE INDEX IF NOT EXISTS " + Config.dbTableName + "_time "+ "ON " + Config.dbTableName + 
											" ("+Config.dbColTime+")");
				stmt.close();
				mDBConnection.setAutoCommit(false);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (final Throwable e) {
				e.printStackTrace();
			}
		}
		return mDBConnection ;		
	}
	
	/**
	 * Each record gets its own prepared statement. The time and the record's power level are
	 * written into the SQL text, and only the monitor and station identifiers are bound as
	 * parameters. A failing record is printed and the loop goes on to the next one.
	 */
	public void storeRecord(ArrayList<Record> records, Statement oper, long time ) {
		if (records == null)
			return;
		for(Record r: records)
		try (PreparedStatement insert = oper.getConnection().prepareStatement("INSERT INTO " + Config.dbTableRawStatName + 
					     " ("+Config.dbColIP+","+Config.dbColTime+","+Config.dbColMac + "," + Config.dbColAccurate + ")" +
					     " VALUES ( ?, " + time + ", ?, "+r.mPowerLevel+")")) {
			insert.setString(1, String.valueOf(r.mMonitorID));
			insert.setString(2, String.valueOf(r.mStationMac));
			insert.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Stations without an accurate position return here, so every row this method writes has 1 in
	 * the accurate column.
	 */
	public void storeStation(WifiStation station, Statement oper) {
		if (! station.positionAccurate)
			return;
		try (PreparedStatement insert = oper.getConnection().prepareStatement("INSERT INTO " + Config.dbTableName + 
					     " ("+Config.dbColMac+", "+Config.dbColX+" ," +Config.dbColY+", "+ Config.dbColZ + ", "+
					       Config.dbColR + ", "+ Config.dbColTime+" , " + Config.dbColQuality+" , " +
					       Config.dbColAccurate+") VALUES ( ?, "+station.x+", "+station.y+", "+station.z+", "+station.r + ", " +
						   station.timestamp + ", "+station.visibleMonitorPoints +", "+ (station.positionAccurate ? "1" : "0") + ")")) {
			insert.setString(1, String.valueOf(station.mac));
			insert.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void setMonitorPointState(MonitorPoint mp, Statement oper) {
		if (oper == null || mp == null)
			return;
		boolean isDead = ! mp.isPointDown();
		// MERGE on the table keyed by the address column keeps one row per monitor point and
		// replaces its time and state on each call.
		try (PreparedStatement merge = oper.getConnection().prepareStatement("MERGE INTO " + Config.dbTableMPStateName + 
					     " ("+Config.dbColIP+", "+Config.dbColTime+", " +Config.dbColState+") VALUES ( ?, "
						   +mp.lastRespondTime()+", "+ isDead +")")) {
			merge.setString(1, String.valueOf(mp.address));
			merge.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the field to null even when close throws, so the next getConnection opens a fresh
	 * connection.
	 */
	public synchronized void closeConnection() {
		if (mDBConnection != null) {
			try {
				mDBConnection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			mDBConnection = null;
		}
	}	
	
	static public DatabaseManager getInstance() { return ourInstance;}
}
