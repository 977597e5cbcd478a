/*
 * Runs a load test against the ticketing web service from the point-of-sale UI. Toggling Apply on
 * the options toolbar starts one StressThread for each workstation ID in the POS list and each in
 * the access point list. POS threads post random paid sales with one ticket per drawn item and, at
 * a configurable ratio, a newly generated customer account; access point threads repeatedly
 * validate one media code. Each thread feeds its timings and outcome into statistics guarded by
 * the page's monitor, and these are written as display values of the results document. A
 * TimerThread recomputes elapsed time and per-minute rates every second.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvDocUtils;
import com.alvorio.cl.JvHttpClient;
import com.alvorio.cl.JvHttpParams;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.service.dataobject.DOCmd_Workstation;
import com.alvorio.snapp.encode.EncTicket;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOCategoryProduct;
import com.alvorio.ticket.dataobject.DOLastSerial;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.library.SaleUtils;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNMediaCodeType;
import com.alvorio.ticket.lookup.LkSNMediaType;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNTaxCalcType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNValidateResult;
import com.alvorio.ticket.lookup.LkSNWorkstationType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.util.ArrayList;
import java.util.Random;

public class TPB_StressTest extends TPB_Pref {

	/**
	 * The header is placed through addTool in the constructor; the toolbar page holds the test
	 * options that StressThread and processWorkstation read while running.
	 */
	private final HeaderTitle pHeader = new HeaderTitle(this, "Stress Test");
	private final StressToolbar tpbToolbar = new StressToolbar(this);

	/**
	 * Live stress threads, guarded by their own monitor. Each thread adds itself when constructed
	 * and removes itself when its run ends, so the list's size is the live count shown in
	 * "thread-count".
	 */
	private final ArrayList<StressThread> threads = new ArrayList<StressThread>();
	/**
	 * Started in the constructor and stopped only by destroy, so it ticks for the whole life of
	 * the page and updates fields only while running is set.
	 */
	private final transient TimerThread timerThread = new TimerThread();

	private final String[] mails = new String[] { "yahoo.com", "gmail.com", "hotmail.com", "aol.com", "icloud.com", "outlook.com" };
	private final String[] streets = new String[] { "Avenue", "Road", "Boulevard", "Street", "Alley", "Drive", "Lane", "Loop", "Grove", "Court" };
	/**
	 * Name pools loaded in the constructor, one entry per line of a bundled text resource;
	 * createAccount draws from them.
	 */
	private final String[] males;
	private final String[] females;
	private final String[] lasts;

	/**
	 * Volatile because the UI thread writes it while TimerThread reads it without a lock.
	 */
	private volatile boolean running = false;
	/**
	 * Statistics fields are guarded by this object's monitor. A value of -1 for a min, average or
	 * max means no sample has been recorded since the last start.
	 */
	private long trnAvgTime = -1;
	private long trnMinTime = -1;
	private long trnMaxTime = -1;
	private long trnCount = 0;
	private long admAvgTime = -1;
	private long admMinTime = -1;
	private long admMaxTime = -1;
	private long admCount = 0;
	private long admGoodCount = 0;
	private long admBadCount = 0;
	private long startTime = 0;

	public TPB_StressTest(IvHR owner) {
		super(owner, null);
		// The results layout comes from a bundled XML resource; the set and get result helpers
		// address its fields by ID, such as "trn-tot" or "elapsed-time".
		this.setDocument(JvPrefUtils.loadFromStream(this.getClass().getResourceAsStream("StressTestResults.xml")));
		this.setTPBChildToolBar(this.tpbToolbar);
		this.addTool(this.pHeader, 8, 2, 1);
		this.setApp(true);
		this.males = JvArray.stringToArray(JvString.loadStringFromStream(this.getClass().getResourceAsStream("data_first_males.txt")), JvString.LINE_SEPARATOR);
		this.females = JvArray.stringToArray(JvString.loadStringFromStream(this.getClass().getResourceAsStream("data_first_females.txt")), JvString.LINE_SEPARATOR);
		this.lasts = JvArray.stringToArray(JvString.loadStringFromStream(this.getClass().getResourceAsStream("data_last_names.txt")), JvString.LINE_SEPARATOR);
		this.timerThread.start();
	}

	@Override
	protected void destroy() {
		// Stops the timer loop and flags every stress thread before tearing down the page. Threads
		// finish their current iteration and their sleep before leaving the list.
		this.timerThread.terminated = true;
		this.setRunning(false);
		super.destroy();
	}

	@Override
	protected void doActivate() {
		super.doActivate();
	}

	@Override
	protected void doEnableDisable() {
		super.doEnableDisable();
		// Apply, Done and Reset are hidden here because starting and stopping is driven from the
		// toolbar's own Apply action.
		this.aApply.setVisible(false);
		this.aDone.setVisible(false);
		this.aReset.setVisible(false);
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		// The flag is set before the stress threads start, since threads loop only while it is
		// set. Stopping clears it, and the else branch then flags every listed thread.
		this.running = running;
		if (running) {
			// The reset holds the same monitor as updateTrnStats and updateAdmStats, so it cannot
			// interleave with a half-finished update from a thread of an earlier run.
			synchronized (this) {
				this.trnAvgTime = -1;
				this.trnMinTime = -1;
				this.trnMaxTime = -1;
				this.trnCount = 0;
				this.admAvgTime = -1;
				this.admMinTime = -1;
				this.admMaxTime = -1;
				this.admCount = 0;
				this.admGoodCount = 0;
				this.admBadCount = 0;
				this.setIntResult("trn-tot", 0);
				this.setIntResult("tck-tot", 0);
				this.setIntResult("adm-tot", 0);
				this.setIntResult("error-count", 0);
				this.setStrResult("trn-avg", "");
				this.setStrResult("adm-avg", "");
				this.setStrResult("adm-goodbad", "");
			}
			// Both option fields store comma-separated workstation IDs. Each simulated ID gets its
			// own thread, and the current workstation's ID is passed as the host used in
			// validation request headers.
			String[] workstationIDs = JvArray.stringToArray(JvPrefUtils.getField(this.tpbToolbar.getDocument(), "wks-list").StoredValue.getString(), ",");
			String[] accessPointIDs = JvArray.stringToArray(JvPrefUtils.getField(this.tpbToolbar.getDocument(), "apt-list").StoredValue.getString(), ",");
			for (String workstationId : JvArray.add(workstationIDs, accessPointIDs)) {
				new StressThread(CFG.getCurrWorkstation().WorkstationId.getString(), workstationId).start();
			}
			// The start time is taken after the threads are launched; TimerThread measures elapsed
			// time and rates from this value.
			this.startTime = System.currentTimeMillis();
		} else {
			synchronized (this.threads) {
				for (StressThread thread : this.threads) {
					thread.terminated = true;
				}
			}
		}
	}

	/**
	 * Updating the count while holding the list's lock keeps the "thread-count" field in step with
	 * the list when threads start and end concurrently.
	 */
	private void addThread(StressThread thread) {
		synchronized (this.threads) {
			this.threads.add(thread);
			this.refreshThreadCount();
		}
	}

	private void removeThread(StressThread thread) {
		synchronized (this.threads) {
			this.threads.remove(thread);
			this.refreshThreadCount();
		}
	}

	private void refreshThreadCount() {
		this.setIntResult("thread-count", this.threads.size());
	}

	/**
	 * These accessors synchronize on the page object, the same monitor as the stats updates, so
	 * readers see completed field values.
	 */
	private synchronized String getStrResult(String fieldId) {
		return JvPrefUtils.getField(this.getDocument(), fieldId).DisplayValue.getString();
	}

	private synchronized void setStrResult(String fieldId, String value) {
		JvPrefUtils.getField(this.getDocument(), fieldId).DisplayValue.setString(value);
	}

	/**
	 * Non-numeric or empty display text counts as 0 here, which is how cleared result fields are
	 * read.
	 */
	private int getIntResult(String fieldId) {
		return JvString.strToIntDef(this.getStrResult(fieldId), 0);
	}

	private void setIntResult(String fieldId, long value) {
		this.setStrResult(fieldId, String.valueOf(value));
	}

	/**
	 * Synchronized so the read, add and write run as one step when several threads count tickets
	 * or errors at once; the nested synchronized calls re-enter the same monitor.
	 */
	private synchronized void incIntResult(String fieldId) {
		this.setIntResult(fieldId, this.getIntResult(fieldId) + 1L);
	}

	private synchronized String getStrOption(String fieldId) {
		return JvPrefUtils.getField(this.tpbToolbar.getDocument(), fieldId).DisplayValue.getString();
	}

	/**
	 * Unparseable option text yields 0, so an empty delay option means no pause between
	 * iterations.
	 */
	private int getIntOption(String fieldId) {
		return JvString.strToIntDef(this.getStrOption(fieldId), 0);
	}

	/**
	 * Running mean kept in whole milliseconds: with an average of 100 over 3 samples, a new 200
	 * gives (100*3+200)/4 = 125, and integer division truncates any remainder.
	 */
	private synchronized void updateTrnStats(long msecs) {
		this.trnMinTime = this.trnMinTime < 0 ? msecs : Math.min(this.trnMinTime, msecs);
		this.trnMaxTime = this.trnMaxTime < 0 ? msecs : Math.max(this.trnMaxTime, msecs);
		this.trnAvgTime = this.trnAvgTime < 0 ? msecs : ((this.trnAvgTime * this.trnCount) + msecs) / (this.trnCount + 1);
		this.trnCount++;
		this.setIntResult("trn-tot", this.trnCount);
		this.setStrResult("trn-avg", JvDateUtils.getSmoothTime(this.trnMinTime) + " / " + JvDateUtils.getSmoothTime(this.trnAvgTime) + " / " + JvDateUtils.getSmoothTime(this.trnMaxTime));
	}

	/**
	 * Same running min, average and max as the transaction stats, plus separate counts of good and
	 * bad validation results, shown as "good / bad".
	 */
	private synchronized void updateAdmStats(long msecs, boolean good) {
		this.admMinTime = this.admMinTime < 0 ? msecs : Math.min(this.admMinTime, msecs);
		this.admMaxTime = this.admMaxTime < 0 ? msecs : Math.max(this.admMaxTime, msecs);
		this.admAvgTime = this.admAvgTime < 0 ? msecs : ((this.admAvgTime * this.admCount) + msecs) / (this.admCount + 1);
		this.admCount++;
		if (good) {
			this.admGoodCount++;
		} else {
			this.admBadCount++;
		}
		this.setIntResult("adm-tot", this.admCount);
		this.setStrResult("adm-goodbad", this.admGoodCount + " / " + this.admBadCount);
		this.setStrResult("adm-avg", JvDateUtils.getSmoothTime(this.admMinTime) + " / " + JvDateUtils.getSmoothTime(this.admAvgTime) + " / " + JvDateUtils.getSmoothTime(this.admMaxTime));
	}

	private class TimerThread extends Thread {

		private volatile boolean terminated = false;

		public void run() {
			while (!this.terminated) {
				if (TPB_StressTest.this.running) {
					{ /* Update Elapsed Time */
						// Rates are totals scaled to one minute: 30 transactions after 90000 ms
						// give 30*60000/90000 = 20 per minute.
						long time = System.currentTimeMillis() - TPB_StressTest.this.startTime;
						TPB_StressTest.this.setStrResult("elapsed-time", JvDateUtils.getSmoothTime(time));
						{ /* Rates per minute */
							int trnTot = TPB_StressTest.this.getIntResult("trn-tot");
							int tckTot = TPB_StressTest.this.getIntResult("tck-tot");
							int admTot = TPB_StressTest.this.getIntResult("adm-tot");
							TPB_StressTest.this.setIntResult("trn-per-min", Math.round(trnTot * 60000.0D / time));
							TPB_StressTest.this.setIntResult("tck-per-min", Math.round(tckTot * 60000.0D / time));
							TPB_StressTest.this.setIntResult("adm-per-min", Math.round(admTot * 60000.0D / time));
						}
					}
				}
				JvThreadUtils.sleep(1000);

			}
		}
	}

	/**
	 * Options page shown as the results page's child toolbar. Its document supplies the
	 * workstation lists, item counts, reservation ratio and delays that the outer page reads by
	 * field ID.
	 */
	private class StressToolbar extends TPB_Pref {

		public StressToolbar(IvHR owner) {
			super(owner, null);
			this.initPref();
		}

		@Override
		protected void doEnableDisable() {
			super.doEnableDisable();
			this.aReset.setVisible(false);
			// The Apply icon reflects the outer page's state, so the same action serves as start
			// and stop; fireApply calls refreshTools after toggling so this runs again.
			if (TPB_StressTest.this.isRunning()) {
				this.aApply.setIconName("font-awesome-\uf28d");
			} else {
				this.aApply.setIconName("font-awesome-\uf144");
			}
		}

		@Override
		protected void fireApply() {
			// The loading state is cleared in finally so the button recovers even if starting the
			// threads throws.
			this.aApply.setLoading(true);
			try {
				TPB_StressTest.this.setRunning(!TPB_StressTest.this.isRunning());
			} finally {
				this.aApply.setLoading(false);
			}
			this.refreshTools();
		}

		private void initPref() {
			this.setLoading(true);
			// Workstations are loaded on a background thread while the toolbar shows as loading.
			// The anonymous class sits in the same package, so the relative resource name resolves
			// beside this class.
			JvThreadUtils.run(new Thread() {
				public void run() {
					try {
						DOPref pref = new DOPref();
						pref.setDoc(JvDocUtils.streamToDoc(this.getClass().getResourceAsStream("StressTestOptions.xml")));
						DOPref.DOField wksList = JvPrefUtils.getField(pref, "wks-list");
						DOPref.DOField aptList = JvPrefUtils.getField(pref, "apt-list");
						DOCmd_Workstation reqDO = new DOCmd_Workstation();
						reqDO.Request.Command.setString("Search");
						DOCmd_Workstation ansDO = WsBO.workstation(reqDO);
						for (DOCmd_Workstation.DOAnswer.DOSearchAnswer.DOWorkstation wksDO : ansDO.Answer.Search.WorkstationList.getItems()) {
							DOPref.DOField.DOListItem item = null;
							// POS stations are offered only when they have a station serial;
							// access points are listed separately, and any other workstation type
							// is skipped.
							if (wksDO.WorkstationType.isLookup(LkSNWorkstationType.POS) && (!wksDO.StationSerial.isNull())) {
								item = wksList.Items.add();
							} else if (wksDO.WorkstationType.isLookup(LkSNWorkstationType.APT)) {
								item = aptList.Items.add();
							}
							if (item != null) {
								item.ItemID.assign(wksDO.WorkstationId);
								item.ItemCaption.assign(wksDO.WorkstationName);
							}
						}
						// The document is set only after both lists are filled, so the toolbar
						// never shows a partial option set.
						StressToolbar.this.setDocument(pref);
					} finally {
						StressToolbar.this.setLoading(false);
					}
				}
			});
		}
	}

	/**
	 * Simulates one workstation. run loads that workstation and its product catalog once, then
	 * loops, running a sale or an admission on each pass, until terminated is set or the
	 * workstation type is neither POS nor access point.
	 */
	private class StressThread extends Thread {

		private final String hostWorkstationId;
		private final String simWorkstationId;
		public volatile boolean terminated = false;
		/**
		 * Loaded at the start of run; getNextSerial advances the serial counters in this copy,
		 * which belongs only to this thread.
		 */
		private DOEnt_Workstation.DOWorkstation wks = null;
		private String[] productIDs = new String[0];
		/**
		 * Sent in the request URL and replaced by the session returned in every answer, so
		 * consecutive requests from this thread share one server session.
		 */
		private String sessionId = null;

		public StressThread(String hostWorkstationId, String simWorkstationId) {
			super();
			this.hostWorkstationId = hostWorkstationId;
			this.simWorkstationId = simWorkstationId;
			this.sessionId = JvString.generateRandom32(16);
			// Registered before start is called, so the thread counts as live from construction.
			TPB_StressTest.this.addThread(this);
		}

		/**
		 * Walks the category tree depth first from the given category, keeping only IDs whose
		 * product type is Product and then descending into each child category.
		 */
		private void recursiveFillProductIDs(DOEnt_Category.DOCategory cat) {
			DOCategoryProduct catprod = OC.getSync(DOCategoryProduct.class, cat.CategoryId.getString());
			for (String productId : catprod.ProductIDs.getArray()) {
				DOProduct prod = OC.getSync(DOEnt_Product.class, productId).Product;
				if (prod.ProductType.isLookup(LkSNProductType.Product)) {
					this.productIDs = JvArray.add(productId, this.productIDs);
				}
			}
			for (DOEnt_Category.DOCategory childcat : cat.CategoryList.getItems()) {
				this.recursiveFillProductIDs(childcat);
			}
		}

		/**
		 * Per-entity-type counters that restart at 1 when the fiscal date changes: a stored period
		 * equal to today's date and serial 41 yields 42, while a stale period is overwritten and
		 * yields 1. A type with no entry gets a new one starting at 1.
		 */
		private int getNextSerial(LookupItem entityType) {
			for (DOLastSerial serial : this.wks.LastSerialList.getItems()) {
				if (serial.EntityType.isLookup(entityType)) {
					if (serial.PeriodRef.isSameString(CFG.getFiscalDate().getXMLDate())) {
						serial.Serial.addInt(1);
					} else {
						serial.PeriodRef.setString(CFG.getFiscalDate().getXMLDate());
						serial.Serial.setInt(1);
					}
					return serial.Serial.getInt();
				}
			}
			DOLastSerial serial = this.wks.LastSerialList.add();
			serial.EntityType.setLkValue(entityType);
			serial.PeriodRef.setString(CFG.getFiscalDate().getXMLDate());
			serial.Serial.setInt(1);
			return 1;

		}

		/**
		 * Fills the request header, posts the XML as the "message" form field to the service URL
		 * with the session and command code, and parses the reply into a new answer object. The
		 * session ID is taken from the reply before the status check, so it is updated even when
		 * the reply carries an error.
		 */
		private <T extends DOCmdBase> T vgsService(Class<T> clazz, T reqDO, String workstationId) {

			// Create a new token
			reqDO.getHeader().WorkstationId.setString(workstationId);
			reqDO.getHeader().UserAccountId.assign(CFG.getCurrUser().AccountId);
			reqDO.getHeader().SystemTimestamp.setDate2(JvDate2.now());
			// The token is built from the header timestamp, the configured license and the current
			// workstation's serial, whatever workstation ID the header names.
			reqDO.getHeader().Token.setString(SnappUtils.generatePosRequestToken(reqDO.getHeader().SystemTimestamp.getDate2(), CFG.Config.LID.getInt(), CFG.getCurrWorkstation().StationSerial.getInt()));

			// Post request XML to server
			JvHttpParams fields = new JvHttpParams();
			fields.put("message", reqDO.getDocXML());
			String xmlResult = JvHttpClient.post(WsBO.getBaseUrl() + "/service;jsessionid=" + this.sessionId + "?cmd=" + reqDO.getCmdCode(), fields);
			T ansDO = JvUtils.create(clazz);
			ansDO.setDocXML(xmlResult);
			this.sessionId = ansDO.getHeader().Session.getString();
			if (ansDO.getHeader().StatusCode.getInt() != DOCmdBase.STATUS_OK) {
				throw new EWsException(ansDO.getHeader().StatusCode.getInt(), ansDO.getHeader().ErrorMessage.getString());
			}
			return ansDO;

		}

		/**
		 * Uses the shared cart controller's price lookup with no extra context; a product with no
		 * price yields 0, so the item is posted as free instead of failing the sale.
		 */
		private long getPrice(String productId) {
			DOEnt_Product prod = OC.getSync(DOEnt_Product.class, productId);
			FtCurrency price = SaleFlow.shopCartController.findProductPrice(prod.Product, null, null, null, null, null);
			if (price == null) {
				return 0;
			} else {
				return price.getMoney();
			}
		}

		/**
		 * Picks a uniformly random entry and returns it in Pascal case, so the name lists may be
		 * stored in any letter case.
		 */
		private String getRandom(String[] values) {
			int index = new Random().nextInt(values.length);
			return JvString.getPascalCase(values[index]);
		}

		private String getFirstName() {
			return this.getRandom(Math.random() >= 0.5 ? males : females);
		}

		/**
		 * Produces a phone number of the form "(ddd) ddd-dddd" from random digits.
		 */
		private String getPhone() {
			String NUMBERS = "0123456789";
			return "("
					+ JvString.generateRandom(NUMBERS, 3)
					+ ") "
					+ JvString.generateRandom(NUMBERS, 3)
					+ "-"
					+ JvString.generateRandom(NUMBERS, 4);
		}

		private void createMetaDataItem(FtList<DOMetaDataItem> list, LookupItem metaFieldType, String value) {
			DOMetaDataItem mdi = list.add();
			mdi.MetaFieldType.setLkValue(metaFieldType);
			mdi.Value.setString(value);
		}

		/**
		 * Builds a person account with random name, email, address, zip code and three phone
		 * numbers, saves it through the service and returns its new ID for use as the sale's
		 * account.
		 */
		private String createAccount() {
			// Initialize information
			String firstName = this.getFirstName();
			String lastName = this.getRandom(lasts);

			// Create account data-object
			DOAccount account = new DOAccount();
			account.EntityType.setLkValue(LkSNEntityType.Person);
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.FirstName, firstName);
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.LastName, lastName);
			// The email joins first and last name in lower case with a randomly chosen domain,
			// such as "anna.smith@" followed by the domain.
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.EmailAddress1, firstName.toLowerCase() + "." + lastName.toLowerCase() + "@" + this.getRandom(mails).toLowerCase());
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.Address1, Math.round(9999 * Math.random()) + " " + this.getRandom(lasts) + " " + this.getRandom(streets));
			// The zip code is a random number up to 99999, padded with leading zeros to five
			// digits, so 742 becomes "00742".
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.ZipCode, JvString.leadZero(Math.round(99999 * Math.random()), 5));
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.HomePhone, this.getPhone());
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.BusinessPhone, this.getPhone());
			this.createMetaDataItem(account.MetaDataList, LkSNMetaFieldType.Fax, this.getPhone());

			// Save account data-object
			return WsBO.account_SaveAccount(account).AccountId.getString();
		}

		/**
		 * Builds and posts one complete sale: a random number of items drawn from this
		 * workstation's products, one ticket per drawn item, one cash payment matching the total
		 * and, depending on the reservation ratio, a new customer account.
		 */
		private void processWorkstation() {

			// The minimum is forced to at least 1 and the maximum to at least the minimum. With
			// options 2 and 5 the random bound passed is 5-2+1 = 4, and the result is offset by 2.
			int minItems = Math.max(1, TPB_StressTest.this.getIntOption("min-items-per-trans"));
			int maxItems = Math.max(minItems, TPB_StressTest.this.getIntOption("max-items-per-trans"));
			int numItems = JvUtils.getRandomInt(maxItems - minItems + 1) + minItems;
			String sResRatio = TPB_StressTest.this.getStrOption("reservation-ratio");
			int resRatio = 10;
			// The ratio option carries a trailing character that is stripped before parsing, so
			// "25%" gives 25. Text of one character or less keeps the default 10, and results
			// above 100 are capped.
			if (sResRatio != null && sResRatio.length() > 1) {
				resRatio = Math.min(100, JvString.strToIntDef(sResRatio.substring(0, sResRatio.length() - 1), 10));
			}
			String accountId = null;

			if (JvUtils.getRandomInt(100) < resRatio) {
				accountId = this.createAccount();
			}

			// Initialize request
			DOCmd_PostTransaction reqDO = new DOCmd_PostTransaction();
			reqDO.Request.SaleCodeExt.setString(SaleUtils.generatePNR());
			reqDO.Request.TransactionType.setLkValue(LkSNTransactionType.Normal);
			reqDO.Request.TransactionFiscalDate.setDate2(CFG.getFiscalDate());
			reqDO.Request.TransactionDateTime.setDate2(JvDate2.now());
			reqDO.Request.TransactionSerial.setInt(this.getNextSerial(LkSNEntityType.Transaction));
			reqDO.Request.WorkstationId.setString(this.simWorkstationId);
			reqDO.Request.UserAccountId.assign(CFG.getCurrUser().AccountId);
			// The sale is posted as already approved, paid, encoded, printed and validated, so it
			// needs no later steps.
			reqDO.Request.Approved.setBoolean(true);
			reqDO.Request.Paid.setBoolean(true);
			reqDO.Request.Encoded.setBoolean(true);
			reqDO.Request.Printed.setBoolean(true);
			reqDO.Request.Validated.setBoolean(true);
			reqDO.Request.AccountId.setString(accountId);

			// Add items to shopping cart
			for (int i = 0; i < numItems; i++) {
				String productId = this.productIDs[JvUtils.getRandomInt(this.productIDs.length)];
				DOCmd_PostTransaction.DORequest.DOSaleItem siDO = null;
				// Drawing the same product twice adds to the existing line instead of creating a
				// new one: draws A, B, A give two lines, with A at quantity 2.
				for (DOCmd_PostTransaction.DORequest.DOSaleItem item : reqDO.Request.SaleItemList.getItems()) {
					if (productId.equalsIgnoreCase(item.ProductId.getString())) {
						siDO = item;
						break;
					}
				}
				if (siDO == null) {
					siDO = reqDO.Request.SaleItemList.add();
					siDO.ProductId.setString(productId);
					siDO.UnitRawPrice.setMoney(this.getPrice(productId));
					siDO.UnitAmount.assign(siDO.UnitRawPrice);
					siDO.TaxCalcType.setLkValue(LkSNTaxCalcType.TaxExempt);
					siDO.Quantity.setInt(1);
				} else {
					siDO.Quantity.addInt(1);
				}

				// Calculate total
				siDO.TotalAmount.setMoney(siDO.UnitAmount.getMoney() * siDO.Quantity.getInt());

				// Create a portfolio
				DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail sidDO = siDO.SaleItemDetailList.add();
				// Every draw gets its own portfolio group named after the loop index, and a
				// matching portfolio below carries one card media, so the ticket count equals
				// numItems even when lines merge.
				sidDO.PortfolioGroup.setString(i + "");
				sidDO.Position.setInt(i);

				// Generate ticket
				DOCmd_PostTransaction.DORequest.DOPortfolio portfolioDO = reqDO.Request.PortfolioList.add();
				portfolioDO.PortfolioGroup.assign(sidDO.PortfolioGroup);
				DOCmd_PostTransaction.DORequest.DOMedia mediaDO = portfolioDO.MediaList.add();
				mediaDO.MediaStatus.setLkValue(LkSNTicketStatus.Active);
				mediaDO.MediaType.setLkValue(LkSNMediaType.Card);
				mediaDO.MediaSerial.setInt(this.getNextSerial(LkSNEntityType.Media));
				mediaDO.EncodeFiscalDate.setDate2(CFG.getFiscalDate());
				mediaDO.EncodeDateTime.setDate2(JvDate2.now());
				DOCmd_PostTransaction.DORequest.DOMedia.DOMediaCode mcDO = mediaDO.MediaCodeList.add();
				mcDO.MediaCodeType.setLkValue(LkSNMediaCodeType.Default);
				// The barcode is encoded from the simulated workstation's license and serial, the
				// fiscal date in GMT milliseconds and the media serial taken just above.
				mcDO.MediaCode.setString(new EncTicket(this.wks.LicenseId.getInt(), this.wks.StationSerial.getInt(), mediaDO.EncodeFiscalDate.getDate2().getGMTInMills(),
						mediaDO.MediaSerial.getInt()).getBarcode());
				TPB_StressTest.this.incIntResult("tck-tot");

			}

			// Calculate total transaction
			long total = 0;
			for (DOCmd_PostTransaction.DORequest.DOSaleItem siDO : reqDO.Request.SaleItemList.getItems()) {
				total += siDO.TotalAmount.getMoney();
			}
			// A single approved cash payment in the main currency at a rate of 1 covers the sum of
			// all line totals, so the sale balances.
			DOSalePayment payDO = reqDO.Request.PaymentList.add();
			payDO.PaymentType.setLkValue(LkSNPaymentType.Cash);
			payDO.PaymentStatus.setLkValue(LkSNPaymentStatus.Approved);
			payDO.PaymentAmount.setMoney(total);
			payDO.CurrencyAmount.setMoney(total);
			payDO.ExchangeRate.setFloat(1.00f);
			payDO.CurrencyISO.setString(CFG.getMainCurrency().ISOCode.getString());

			// Send to server
			this.vgsService(DOCmd_PostTransaction.class, reqDO, this.simWorkstationId);
		}

		/**
		 * Validates one fixed media code for entry at the simulated access point. The request
		 * header names the host workstation, and the result is true only when the answer's result
		 * code counts as good.
		 */
		private boolean processAdmission() {
			DOCmd_Validate reqDO = new DOCmd_Validate();
			reqDO.Request.MediaCode.setString("DC6CAC51-09C6-4047-AE8E-C211D5F44951");
			reqDO.Request.RedemptionPoint.AccessPointId.setString(this.simWorkstationId);
			reqDO.Request.RedemptionPoint.UsageType.setLkValue(LkSNTicketUsageType.Entry);
			DOCmd_Validate ansDO = this.vgsService(DOCmd_Validate.class, reqDO, this.hostWorkstationId);
			return LkSNValidateResult.isGood(ansDO.Answer.ResultCode.getLkValue());
		}

		@Override
		public void run() {
			try {
				this.wks = WsBO.workstation_LoadEntWorkstation(this.simWorkstationId).Workstation;
				DOEnt_Category cat = OC.getSync(DOEnt_Category.class, this.wks.ProductType_RootCategoryId.getString());
				this.recursiveFillProductIDs(cat.Category);
				// The inner catch keeps the loop going after any failure; the error is logged and
				// counted in "error-count" and the next iteration starts after the delay.
				while (!this.terminated) {
					try {
						boolean goodAdmission = false;
						long start = System.currentTimeMillis();
						try {
							if (this.wks.WorkstationType.isLookup(LkSNWorkstationType.POS)) {
								this.processWorkstation();
							} else if (this.wks.WorkstationType.isLookup(LkSNWorkstationType.APT)) {
								goodAdmission = this.processAdmission();
							} else {
								// Neither a POS nor an access point: stop simulating
								return;
							}
						} finally {
							// Timing, stats and the delay run in finally, so failed sales and
							// validations still count toward totals and timing, and a failing
							// server is still paced by the configured delay.
							if (this.wks.WorkstationType.isLookup(LkSNWorkstationType.POS)) {
								TPB_StressTest.this.updateTrnStats(System.currentTimeMillis() - start);
								JvThreadUtils.sleep(TPB_StressTest.this.getIntOption("sale-delay"));
							} else if (this.wks.WorkstationType.isLookup(LkSNWorkstationType.APT)) {
								TPB_StressTest.this.updateAdmStats(System.currentTimeMillis() - start, goodAdmission);
								JvThreadUtils.sleep(TPB_StressTest.this.getIntOption("admission-delay"));
							}
						}
					} catch (Throwable t) {
						LOG.error(t);
						TPB_StressTest.this.incIntResult("error-count");
					}
				}
			} finally {
				// Deregistering in finally keeps the thread count accurate whether the loop ends
				// by termination, an unsupported workstation type or a failure while loading the
				// workstation or catalog.
				TPB_StressTest.this.removeThread(this);
			}
		}

	}

}
