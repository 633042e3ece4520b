/*
 * Holds the application's settings. Most are static, process-wide values (position mode, model
 * file paths, record buffer TTL and strategy, API endpoint strings, database names); per-instance
 * fields such as floors, timing and power thresholds live on one shared instance reached through
 * getConfig. setServerHost derives the database name and calls setAPIid, which rebuilds the
 * id-bearing endpoint strings. getAuthProperty signs an object ID with HMAC-SHA1 into a Basic auth
 * header, and getAuthPropertyCached keeps the last one. Debug helpers append points to a JSON log
 * and dump records to dated directories, and the parse methods fill the minimum level and the
 * external point from strings.
 */
package com.zenrera.indoorroute;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

public class Config implements Cloneable {

    public static final String CONF_WALLS = "walls";
    public static final String CONF_LINKS = "links";
    public static final String CONF_POINTS = "points";
    public static final String CONF_AREAS = "areas";
    public static final String CONF_FLOORS = "floors";
    public static final String CONF_WIDTH = "width";
    public static final String CONF_LENGTH = "length";
    public static final String CONF_NODES = "nodes";
    public static final String CONF_ONLINE_CHECK_IP = "online_check_ip";
    public static final String CONF_TARGET_WLAN = "target_wlan";
    public static final String CONF_WIFI_AUTH_ENDPOINT = "wifi_auth_endpoint";
    public static final String CONF_MINIMUM_LEVEL = "minimum_level";
    public static final String CONF_EXTERNAL_POINT = "external_point";
    public static final String CONF_PACKET_ANALYZE = "packet_analyze";
    public static final String CONF_WIFI_TYPE = "wifi_type";
    public static final String CONF_TARGET_WLAN_CHANNEL = "target_wlan_channel";
    public static final String CONF_APPROXIMATION_LENGTH = "approximation_length";
    public static final String CONF_DUMP_HOUR = "dump_hour";

    public enum MonitorBufferStrategy{
        AVERAGING, MIN, MAX
    }
	/**
	 * Shared instance, created lazily by getConfig and swapped by setConfig, both under locker.
	 */
	private static Config config;

    private static Object locker = new Object();

	public static Config getConfig(){
        synchronized (locker) {
            if (config == null) {
                config = new Config();
            }
            return config;
        }
	}

    public static void setConfig(Config conf){
        synchronized (locker) {
            config = conf;
        }
    }

	public static boolean skipProbRequest = false;
	public static boolean skipLocalMacs = true;
	public static String debugMACAddress = null;
	
	/**
	 * False whenever no debug MAC is set; the match ignores case.
	 */
	public static boolean isDebugOn(String mac){
		return debugMACAddress == null ? false : debugMACAddress.equalsIgnoreCase(mac);
	}

	public static Map<String, IRPoint> debugPoints = new java.util.concurrent.ConcurrentHashMap<String, IRPoint>();
	public static String debugPointsLogFile = "tpoints.json";

	/**
	 * Reads the JSON array in debugPointsLogFile, finds the element named newPoints, appends the
	 * point's JSON to its points array and rewrites the whole file. When the file is absent or
	 * fails to read or parse, a new array holding a fresh newPoints element is written instead;
	 * with several newPoints elements, the last one gets the point.
	 */
	public static void updateDebugPointsLog(IRPoint point){
		Log.println(0, "updateDebugPointsLog begin =======================");
		File logFile = new File(debugPointsLogFile);
		JSONArray newPointsLog = null;
		JSONArray newPoints = null;
		{
			if(logFile.exists()){
				Reader reader = null;
				try {
					reader = new BufferedReader(new FileReader(logFile));
					newPointsLog = new JSONArray(new JSONTokener(reader));
					for (int i = 0; i < newPointsLog.length(); i++) {
						JSONObject el = newPointsLog.getJSONObject(i);
						// getString throws JSONException when an element has no name; the catch
						// below logs it and the scan stops there.
						String n = el.getString("name");
						if(n != null && n.equals("newPoints")){
							newPoints = el.getJSONArray("points");
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					if(reader != null){
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if(newPointsLog == null){
			newPointsLog = new JSONArray();
			Log.println(0, "updateDebugPointsLog create new array");
		} else {
			Log.println(0, "updateDebugPointsLog got array "+newPointsLog.toString());
		}
		if(newPoints == null){
			Log.println(0, "updateDebugPointsLog create newPoints");
			JSONObject o = new JSONObject();
			newPoints = new JSONArray();
			o.put("name", "newPoints");
			o.put("points", newPoints);
			newPointsLog.put(o);
		}
		newPoints.put(point.toJson());
		// Holds here in every case, since a newPoints element is added above when none was found;
		// the writer opens the file in overwrite mode.
		if(newPointsLog != null && newPointsLog.length() > 0){
			try {
				PrintWriter logFileWriter = new PrintWriter(
						new BufferedWriter(new FileWriter(logFile, false)));
				logFileWriter.println(newPointsLog.toString());
				logFileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		Log.println(0, "updateDebugPointsLog end =======================");
	}

	/**
	 * Dumps only MACs registered in debugPoints (looked up in lower case) that have at least one
	 * record. All records are appended to a file named by the URL-encoded point, inside a
	 * directory named by MAC and current date. The strongest record, first in recordsComparator
	 * order, goes to the same file name in a sibling directory ending in _maximums.
	 */
	public static void dumpRecords(String point_mac, ArrayList<Record> records){
		IRPoint point = debugPoints.get(point_mac.toLowerCase());
		if(point == null ||records == null || records.size() == 0){
			return;
		}
		File logFile = new File(point_mac+"_"+formatter.format(new Date()) );
		// mkdirs turns the MAC-and-date path into a directory, so the writer below targets a file
		// inside it.
		logFile.mkdirs();
		try {
			PrintWriter logFileWriter = new PrintWriter(
					new BufferedWriter(new FileWriter(logFile.getAbsolutePath()+ "/" + URLEncoder.encode(point.toString(), "UTF-8") , true)));
			logFileWriter.println(records);
			logFileWriter.close();
			Record max = Collections.min(records, MonitorManager.recordsComparator);
			File maximums = new File(logFile.getAbsolutePath()+"_maximums");
			maximums.mkdirs();
			logFileWriter = new PrintWriter(
					new BufferedWriter(new FileWriter(maximums.getAbsolutePath()+ "/" + URLEncoder.encode(point.toString(), "UTF-8") , true)));
			logFileWriter.println(max);
			logFileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A day-level pattern, so each day's dumps go to a new directory.
	 */
	static Format formatter = new SimpleDateFormat("yyyy-MM-dd");
	public static final String dbNameBase = "~/MonitorDataCache";
	public static String dbName = dbNameBase;
	public static String dbTableName = "MonitorData";
	public static String dbTableMPStateName = "MonitorPointsState";
	public static String dbTableRawStatName = "RawStat";
	public static String dbColTime = "TIME";
	public static String dbColQuality = "QUALITY";
	public static String dbColZ = "Z";
	public static String dbColX = "X";
	public static String dbColY = "Y";
	public static String dbColIP = "IP";
	public static String dbColAccurate = "ACCURATE";
	public static String dbColMac = "MAC";
	public static String dbColState = "State";
	public static String dbColR = "R";
	public static final String httpProtocol = "https://";
	
	/**
	 * Static, so a database name once built survives across Config instances until an object ID
	 * change resets this flag.
	 */
	private static volatile boolean dbNameInited = false;
	
	/**
	 * 
	 * @param dataHost ip address with port
	 * @param oid (поиск, дом, офис и т.п.)
	 */
	public void setServerHost(String dataHost, String oid){
		apiServerHost = dataHost;
		// An object ID different from the stored one forces the database name and API id to be
		// rebuilt below.
		if(apiObjectID != null && oid != null && !apiObjectID.equals(oid)){
			apiObjectID = oid;
            dbNameInited = false;
		}
		if(apiObjectID == null)
			apiObjectID = oid;
		if(null != dataHost && !dbNameInited){
			apiObjectID = oid;
			dbName = dbNameBase+"_"+dataHost.replaceAll("\\:", "-")+"_"+apiObjectID;
			dbNameInited = true;
			setAPIid(apiObjectID);
		}
		
		Log.println(0, "Database name "+dbName);
	}
	
	public static double factor = 10;
	public static int max_records_to_sent = 200;
	public static boolean enableFetchErrorsReport = true;

    public static enum CalcPositionMode {
        Plane,
        Node,
        ANN,
        MaxLevel,
        NodeAnn,
        Ruckus
    }

    /**
     * Read by createApproximator to choose the approximator class.
     */
    public static volatile CalcPositionMode currentMode = CalcPositionMode.Node;
    public static int mongoDbPort = 0;

    public static volatile String pathToANN = "ANN";
    public static volatile String pathToANN2Nodes = "ANN2Nodes";

    public static volatile String pathToANN2Floors = "ANN2Floors";

    public static volatile String pathToPointsFilter = "ANNPointsFilter";

    public static volatile String pathAreasFilterConfig = "AREA2Point/config.json";
    
    public static volatile String pathFloorChooserConfig = "FloorChooser/nearestPoints.json";
    
    public static volatile String pathFloorChooserFTConfig = "FloorChooser/ftPoints.json";

    public static volatile String pathPointFilterFTConfig = "FloorChooser/pointFilter.json";

    public static boolean useSVM = false;
    public static boolean useSVMRBF = false;

    public static int mlFloorNumber = Integer.MIN_VALUE;
    
    public static boolean mlFloorAllowAllMonitors = false;

	public static volatile boolean isGraphEdgesApproximationEnabledByDefault = false;
	public static volatile boolean isRawDataSave = false;
    /**
     * Milliseconds a record stays in BufferedRecordsCache; zero or less makes each reopening of
     * that cache drop everything.
     */
    public static volatile long monitorPointBufferTTL = 0;
    /**
     * Chooses how BufferedRecordsCache reduces one monitor's buffered records to a single record.
     */
    public static volatile MonitorBufferStrategy monitorBufferStrategy = MonitorBufferStrategy.AVERAGING;

    public static String apiID = "?id=testOffice";
    public static String apiVersion = "/api_v1/";
    public static String apiGetConfigBase = apiVersion+"getConfig";
    /**
     * These strings are composed once from the default id, and setAPIid must rebuild each of them
     * whenever apiID changes.
     */
    public static String apiGetConfig = apiGetConfigBase+apiID;
    public static String apiSendPushesBase = apiVersion+"sendPushes";
    public static String apiSendPushes = apiSendPushesBase+apiID;
    public static String apiGetPushesInfoBase = apiVersion+"getPushes";
    public static String apiGetPushesInfo = apiGetPushesInfoBase+apiID;
    public static String apiCommitPushBase = apiVersion+"commitPush";
    public static String apiCommitPush = apiCommitPushBase+apiID;
    /**
     * Carries no id query, so setAPIid leaves it untouched.
     */
    public static String apiSendSinglePush = apiVersion+"apns/sample_push";

    /**
     * Rebuilds the four id-bearing endpoints, e.g. id office turns apiGetConfig into
     * /api_v1/getConfig?id=office.
     */
    public static void setAPIid(String id){
    	apiID = "?id="+id;
    	apiGetConfig = apiGetConfigBase+apiID;
    	apiSendPushes = apiSendPushesBase+apiID;
    	apiGetPushesInfo = apiGetPushesInfoBase+apiID;
    	apiCommitPush = apiCommitPushBase+apiID;
    }
    
    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    // The signing key is a setting (-Dindoorroute.secret=...), so a deployment keeps its own out of the source.
    private static byte[] SECRET = DigestUtils.md5(System.getProperty("indoorroute.secret", "YOUR_SECRET"));
    /**
     * Hex text of the MD5 digest; its characters, not the raw digest bytes, become the HMAC key in
     * getAuthProperty.
     */
    private static String secret = bytesToHex(SECRET);

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, e.g. bytes 0x0F then 0xA0
     * give 0fa0.
     */
    public static String bytesToHex(byte[] bytes) {
    	  char[] hexChars = new char[bytes.length * 2];
    	  for ( int j = 0; j < bytes.length; j++ ) {
    	      int v = bytes[j] & 0xFF;
    	      hexChars[j * 2] = hexArray[v >>> 4];
    	      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    	  }
    	  return new String(hexChars);
    }
    

    
    /**
     * Wraps hmacSha1Digest and, on any of its three checked exceptions, returns a one-element zero
     * array in place of the digest.
     */
    public static byte[] hmacSha1Digest_noexeptions(String value, byte[] keyA){
    	try{
    		return hmacSha1Digest(value, keyA);
    	}
    	catch(UnsupportedEncodingException e){
    		
    	}
    	catch(NoSuchAlgorithmException e){
    		
    	}
    	catch(InvalidKeyException e){
    		
    	}
    	return new byte[1];
    }
    public static byte[] hmacSha1Digest(String value, byte[] keyA) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
    	SecretKeySpec signingKey = new SecretKeySpec(keyA, "HmacSHA1");
    	Mac mac = Mac.getInstance("HmacSHA1");
    	mac.init(signingKey);
        // getBytes() here uses the platform default charset, which decides the bytes signed for
        // non-ASCII input.
        byte[] rawHmac = mac.doFinal(value.getBytes());
        return rawHmac;
    }

    /**
     * Builds a Basic auth header. The user name is the objectId, and the password is Base64 of the
     * hex HMAC-SHA1 of the objectId, keyed with the hex string of SECRET.
     */
    public static String getAuthProperty(String objectId){
    	String dis = bytesToHex(hmacSha1Digest_noexeptions(objectId, secret.getBytes()));
    	String uname = new String(Base64.encodeBase64(dis.getBytes()));
    	uname = objectId+":"+uname;
    	// The objectId:password pair is Base64-encoded as a whole, as Basic auth requires, giving
    	// the text after "Basic ".
    	uname = new String(Base64.encodeBase64(uname.getBytes()));
    	uname = "Basic "+uname;
    	return uname;
    }
    
    private static String authPropertyForObject = null;
    private static String authPropertyObject = null;
    
    /**
     * Remembers only the last object and its header: a different object recomputes and replaces
     * both, and the first call computes as well.
     */
    public static String getAuthPropertyCached(String obj){
    	if(authPropertyObject == null || authPropertyForObject == null){
    		
    	} else if(authPropertyObject.equals(obj)){
    		return authPropertyForObject;
    	}
    	authPropertyForObject = getAuthProperty(obj);
    	authPropertyObject = obj;
    	return authPropertyForObject;
    }
	
	public String onlineCheckIp;
	
	public int absoluteBuildingFloors = 1;
	
	public String wifiAuthEndpoint;
	
	public String targetWlan;

    public String wifiType;

    public int targetWlanChannel;

    public boolean navigationEnabled;

    public String apiServerHost = null;
    public String apiObjectID = null;

    public int httpTimeout = 15 * 1000;
	
	public int monitorDataFetcherThreads = 4;
	public int dataPort = 5000;
	public int fetchDataTimeout = 1000;
	public long fetchDataPeriod = 1000;
	public long updateConfigPeriod = 5 * 60 * 1000;
	public int monitorSocketTimeout = 500;
	
	public long fetchDataCount = 1;

	public long fetchMaxLastPacketSeconds = 10;
	public long fetchMaxStrongestMonitors = 0;

	public boolean enableFetchMaxAccuracy = true;
	public int minNumberOfPointsForMaxAccuracy = 4;
	
	/**
	 * Keyed by floor number; TreeMap ordering lets getHeightBetweenFloors take a contiguous range
	 * of floors.
	 */
	public TreeMap<Integer, Floor> floors;

	/**
	 * When set, fillExternalPoint places stations at this point.
	 */
	public IRPoint externalPoint = null;
	public double minPowerLevel = -100;
	public long sendPushPeriod = 2000; // milliseconds
	public boolean isAccuracyCorrectionEnabled = false;
    public boolean isPointsApproximationEnabled = true;
    public boolean isPacketAnalyzeEnabled = true;
	public long approximationQueueLength = 3;
	public long approximationCacheMaxStoreTime = 60 * 1000;// 1 min
	public long approximationTimeoutWaitingFinePosition = 20 * 1000;// 20 sec
    public long approximationTimeoutBetweenFinePosition = 20;// 20 ms
	public double defaultApproximationRadius = 5;

	
    /**
     * Builds the approximator for the static currentMode; a mode with no case here, such as
     * Ruckus, gets null.
     */
    public static IPointCoordinatesApproximation createApproximator(IMonitorPointsCollection mpc){
        switch (currentMode){
            case Plane:
                return new PointApproximationPlain(mpc);
            case Node:
                return new PointPositionApproximationByNode(mpc);
            case ANN:
                return new PointPositionApproximationByANN(mpc);
            case MaxLevel:
                return new PointPositionApproximationByMaxLevel(mpc);
            case NodeAnn:
                return new PointPositionApproximationByNodeAndANN(mpc);
        }
        return null;
    }
    
    public int maxThreadShutdownTimeout = 10000;

    public long uploadDataTimeout = 3000;
    public long uploadDataWait = 1000;

    public long coordinateMaxValue = 10000;

    public long maxTimeDiff = 60 * 1000;// 1 min

    public long hourWhenAllRecordsNeedToDump = 2;

    public int monitorPointInvisibleTimeout = 5000;
	
    public float getFloorWidth(int floor){
    	Floor fe = floors.get(floor);
    	if(fe == null){
    		throw new IllegalArgumentException("Wrong floor number "+floor+" floor must be in "+floors);
    	}
    	return fe.width;
    }
    public float getFloorLength(int floor){
    	Floor fe = floors.get(floor);
    	if(fe == null){
    		throw new IllegalArgumentException("Wrong floor number "+floor+" floor must be in "+floors);
    	}
    	return fe.length;
    }
    /**
     * Argument order does not matter, since the lower number is taken first, and both floors must
     * exist or IllegalArgumentException is thrown.
     */
    public float getHeightBetweenFloors(int floor1, int floor2){
    	if(floor1 == floor2){
    		return 0;
    	}
    	int f1;
    	int f2;
    	if(floor2 < floor1){
    		f1 = floor2;
    		f2 = floor1;
    	} else {
    		f1 = floor1;
    		f2 = floor2;
    	}
    	if(floors.get(f1) == null){
    		throw new IllegalArgumentException("Wrong floor number "+f1+" floor must be in "+floors);
    	}
    	if(floors.get(f2) == null){
    		throw new IllegalArgumentException("Wrong floor number "+f2+" floor must be in "+floors);
    	}
    	float ret = 0;
    	// subMap includes f1 and excludes f2, so heights are summed from the lower floor up to
    	// just below the higher, e.g. floors 1, 2 and 3 with heights 3, 3 and 4 give 6 between 1
    	// and 3.
    	Set<Integer>k = floors.subMap(f1, f2).keySet();
    	for(int fk : k){
    		ret += floors.get(fk).height;
    	}
    	
    	return ret;
    }
    /**
     * A non-static inner class, so each Floor must be created through an enclosing Config
     * instance.
     */
    public class Floor{
    	public int floorNumber;
    	public String floorName;
    	public float width, length, height;
    	public String floorPlanUrl;
    }
	
	public Config(){
		floors = new TreeMap<Integer, Floor>();
	}

	@Override
	public Config clone() {
		try {
			Config c = (Config) super.clone();
			c.floors = new TreeMap<Integer, Floor>();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Names come in the declaration order of CalcPositionMode.
	 */
	public static String[] getCalcPositionModeNames(){
		String [] ret = new String[CalcPositionMode.values().length];
		int i = 0;
		for(CalcPositionMode cpm : CalcPositionMode.values()){
			ret[i++] = cpm.name();
		}
		return ret;
	}

	/**
	 * True for a power of exactly 0 or for any level below minPowerLevel, e.g. with the default
	 * -100, -95 gives false and -105 gives true.
	 */
	public boolean checkRecordForExternalPoint(Record rr){
		return rr != null && (rr.mPowerLevel == 0 || rr.mPowerLevel < minPowerLevel);
	}
	/**
	 * Places the station at externalPoint, sets its MAC and visible monitor count from recs and
	 * marks it accurate. When no external point is set or the station is null, it returns false
	 * and leaves the station untouched; recs must not be null.
	 */
	public boolean fillExternalPoint(String mac, WifiStation station, ArrayList<Record> recs){
		if(externalPoint == null || station == null){
			return false;
		}

		station.avgTimeLastPacket = 0;
		station.z = externalPoint.z;
		station.x = externalPoint.x;
		station.y = externalPoint.y;
		station.mac = mac;
		station.visibleMonitorPoints = recs.size();
		station.positionAccurate = true;
		return true;
	}

	public static boolean parseMinimumLevel(Config c, String minPowerLevelS){
		// positive values are treated as negative dBm levels
		try {
			// Parsed as an integer, so both 85 and -85 end up storing -85. On a parse error the
			// previous value stays and false is returned.
			c.minPowerLevel = Integer.parseInt(minPowerLevelS);
			if(c.minPowerLevel > 0){
				c.minPowerLevel = -c.minPowerLevel;
			}
			Log.println(0, "Using minimum power level value: "+c.minPowerLevel);
			return true;
		} catch (NumberFormatException e) {
			Log.println(0, "Error wrong min power level value: "+"'"+minPowerLevelS+"' use "+c.minPowerLevel);
			return false;
		} 
	}

	/**
	 * Expects x:y:z, where x and y are divided by coordinateMaxValue and z is kept, e.g.
	 * 5000:2500:1 with the default 10000 gives (0.5, 0.25, 1). Any other field count or a
	 * non-numeric field leaves externalPoint as it was and returns false.
	 */
	public static boolean parseExternalPoint(Config c, String externalPointPar){
		String []externalPointStr = externalPointPar == null ? null : externalPointPar.split(":");
		if(externalPointPar != null && externalPointStr != null && externalPointStr.length == 3){
			try {
				double x = Double.parseDouble(externalPointStr[0]) / c.coordinateMaxValue;
				double y = Double.parseDouble(externalPointStr[1]) / c.coordinateMaxValue;
				double z = Double.parseDouble(externalPointStr[2]);
				c.externalPoint = new IRPoint(x, y, z);
				Log.println(0, "Using external point: "+c.externalPoint);
				return true;
			} catch (NumberFormatException e) {
				Log.println(0, "Error wrong external point coordinate value: "+"'"+externalPointPar+"' external point unchanged ");
				return false;
			} 
		} else {
			Log.println(0, "Error wrong external point coordinate value: "+"'"+(externalPointPar == null ? "null" : externalPointPar)+"' external point unchanged ");
			return false;
		}
	}
}
