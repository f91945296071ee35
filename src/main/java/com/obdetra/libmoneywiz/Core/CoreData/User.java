/*
 * Holds one user's settings row (protection code, sync credentials and sync counters) and is the
 * entry point for loading that user's accounts, categories, budgets, payees, tags, reports and
 * online-bank data through the shared DatabaseLayer. Each collection getter queries the database
 * again on every call, keyed by this object or its id. The *Array variants then sort or filter
 * that fresh list, so nothing is cached here. Both passwords are kept in memory as entered, and
 * the *Encrypted getters and setters convert them to and from a Base64 AES text for storage.
 * Identity in equals and hashCode rests only on id.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.util.Base64;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * User.
 * <br>
 * {@link User} object data for database
 */
public class User implements Serializable {
	private static final long serialVersionUID = -5127597509362175889L;

	//Scalars
	private String  protectionPassword = "";            //The code to unlock sensitive information
	private Boolean syncEnabled        = false;         //Indicates if syncing is enabled
	private Boolean syncInitialImportDone                   = false;        //Indicates if initial import from sync server is done
	private String  syncLogin          = "";    	        //Your login in sync server
	private String  syncPassword       = "";            //Your password in sync server
	private Boolean syncOperationsEnabled                   = false;        //Indicates if sync operations are enabled
	private Integer syncRevision       = 0;    	        //The cache revision for your account
	private Integer syncUserId         = 0;    	        //The cache user id for your account
	private Integer syncMigrationState = 1;       //The cache migration state
	private Boolean touchIDEnabled     = false;         //If the touch ID is enabled for the current user

	public boolean isDataSyncedAfterStartup = false;
	public int successfulSyncsCountAfterStartup = 0;

	public boolean objectWasUpdated = false;

	/**
	 * Database key. getOnlineBanks and getAllOnlineBankAccountsCount pass it directly, and equals
	 * and hashCode use nothing else, so it should be set before those calls.
	 */
	private Long id;

	public User() {
	}

	public User(Long id) {
		this.id = id;
	}

	/**
	 * Sets every persisted field except touchIDEnabled, which keeps its default false. The
	 * protection password is stored exactly as given, without the length check or decryption that
	 * setProtectionPassword applies.
	 */
	public User(Long id, String protectionPassword, Boolean syncEnabled, Boolean syncInitialImportDone,
				String syncLogin, String syncPassword, Boolean syncOperationsEnabled, Integer syncRevision,
				Integer syncUserId, Integer syncMigrationState) {
		this.id = id;
		this.protectionPassword = protectionPassword;
		this.syncEnabled = syncEnabled;
		this.syncInitialImportDone = syncInitialImportDone;
		this.syncLogin = syncLogin;
		this.syncPassword = syncPassword;
		this.syncOperationsEnabled = syncOperationsEnabled;
		this.syncRevision = syncRevision;
		this.syncUserId = syncUserId;
		this.syncMigrationState = syncMigrationState;
	}

	/**
	 * Depth-first, pre-order walk: appends the category, then each subcategory's subtree in
	 * display order, so a parent always comes before its descendants. One list is mutated and
	 * handed back at each level. For example, root A with children B (order 0) and C (order 1),
	 * where B has child D, yields A, B, D, C. Recursion depth equals the depth of the tree, which
	 * must have no cycles.
	 */
	private List<Category> addCategoryWithChilds(Category category, List<Category> categories){
		//Add category
		categories.add(category);

		//Go deeper inside subcategories
		for (Category subcategory : category.subcategriesSortedByDisplayOrder()){
			categories = addCategoryWithChilds(subcategory, categories);
		}

		//Add to categories
		return categories;
	}

	/**
	 * Linear search by id rather than by equals. Returns the first index whose id matches, or -1
	 * when none matches or either argument is null. Every element and the probe need a non-null
	 * id, since both are unboxed with longValue().
	 */
	public static int arrayContainsObject(List<User> array, User object) {
		if (array == null || object == null)
			return -1;

		for (int i = 0; i < array.size(); i++) {
			User obj = array.get(i);
			if (obj.getId().longValue() == object.getId().longValue())
				return i;
		}

		return -1;
	}

	/**
	 * Mirror of encrypt. The key text's UTF-8 bytes fill a 16-byte AES-128 key, cut off past 16
	 * bytes and zero-filled below it; for example, a 5-byte key text fills positions 0 to 4 and
	 * leaves 11 zero bytes. CBC then runs with the same fixed IV that encrypt uses. doFinal throws
	 * on bad padding or on a length that isn't a multiple of 16, and decryptString turns that into
	 * an empty string.
	 */
	private static byte[] decrypt(String key, byte[] content) throws Exception {
		byte[] input = key.getBytes("UTF-8");
		byte[] keyBytes = new byte[16];

		//Set default data
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] = 0x0;

		//Fill keyBytes with chars in input and cut off if more than keyBytes.length
		System.arraycopy(input, 0, keyBytes, 0, Math.min(input.length, keyBytes.length));

		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
		Cipher       cipher;
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] ivv = new byte[16];
		for (int i = 0; i < ivv.length; i++)
			ivv[i] = 0x0;
		IvParameterSpec iv = new IvParameterSpec(ivv);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
		return cipher.doFinal(content);
	}

	/**
	 * Reverses encryptString: Base64 without line wraps, then AES, then String. Null input and any
	 * failure, such as malformed Base64 or a different key, give an empty string instead of an
	 * exception, so callers can't tell a failed decryption from an empty password. Bytes are
	 * decoded with the platform default charset, which matches the UTF-8 used by encryptString
	 * where that default is UTF-8, as on Android.
	 */
	private static String decryptString(String password) {
		if (password == null)
			return "";

		try {
			byte[] decoded = decrypt(encryptKey(), Base64.decode(password, Base64.NO_WRAP));
			return new String(decoded);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Derives the key the same way as decrypt, so the two must change together. Altering the mode,
	 * padding, IV or key handling here alone would make already stored values undecryptable.
	 */
	private static byte[] encrypt(String key, byte[] content) throws Exception {
		byte[] input = key.getBytes("UTF-8");
		byte[] keyBytes = new byte[16];

		//Set default data
		for (int i = 0; i < keyBytes.length; i++)
			keyBytes[i] = 0x0;

		//Fill keyBytes with chars in input and cut off if more than keyBytes.length
		System.arraycopy(input, 0, keyBytes, 0, Math.min(input.length, keyBytes.length));

		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
		Cipher       cipher;
		// PKCS5 padding rounds the output up to the next multiple of 16 bytes; for example, a
		// 4-byte code encrypts to 16 bytes, which Base64 turns into 24 characters.
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] ivv = new byte[16];
		for (int i = 0; i < ivv.length; i++)
			ivv[i] = 0x0;
		IvParameterSpec iv = new IvParameterSpec(ivv);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		return cipher.doFinal(content);
	}

	/**
	 * Both encryptString and decryptString take their key from here, so values already stored can
	 * only be read back while this text stays the same.
	 */
	private static String encryptKey() {
		return "ENCRYPTION_KEY_PLACEHOLDER";
	}

	/**
	 * Produces the stored form: UTF-8 bytes, AES-encrypted, then Base64 with no line breaks so the
	 * result stays on one line. Null input or any cipher failure returns an empty string, which
	 * the *Encrypted setters later read back as no password.
	 */
	private static String encryptString(String password) {
		if (password == null)
			return "";

		try {
			byte[] value = password.getBytes("UTF8");
			byte[] data = encrypt(encryptKey(), value);
			return new String(Base64.encode(data, Base64.NO_WRAP));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * An empty string clears the code without trying to decrypt. The argument must be non-null,
	 * since equals is called on it.
	 */
	private void setProtectionPasswordEncrypted(String protectionPasswordEncrypted) {
		if (protectionPasswordEncrypted.equals(""))
			protectionPassword = "";
		else
			protectionPassword = decryptString(protectionPasswordEncrypted);
	}

	/**
	 * Sorts the freshly loaded list in place with Account.comparatorHidden; that comparator alone
	 * defines the order.
	 */
	public List<Account> accountsArray() {
		List<Account> result =  getAccounts();
		Collections.sort(result, Account.comparatorHidden);
		return result;
	}

	/**
	 * Attaches the bank by copying this user's id into it, as is, and saving through
	 * ObdeTraManager rather than DatabaseLayer. id should already be assigned.
	 */
	public void addOnlineBanksObject(OnlineBank value) {
		value.setUserId(id);
		ObdeTraManager.sharedManager().updateEntity(value);
	}

	/**
	 * Copies the persisted fields of another instance into this one, so existing references to
	 * this object see the new values. touchIDEnabled and the public runtime flags are left
	 * untouched, and null input is ignored.
	 */
	public void assignByReference(User object) {
		if (object == null)
			return;

		id = object.id;
		protectionPassword = object.protectionPassword;
		syncEnabled = object.syncEnabled;
		syncInitialImportDone = object.syncInitialImportDone;
		syncLogin = object.syncLogin;
		syncPassword = object.syncPassword;
		syncOperationsEnabled = object.syncOperationsEnabled;
		syncRevision = object.syncRevision;
		syncUserId = object.syncUserId;
		syncMigrationState = object.syncMigrationState;
	}

	/**
	 * Loads the budgets and returns them ordered by their displayOrder property through
	 * ArrayHelper.
	 */
	public List<Budget> budgetsArray() {
		List<Budget> result = getBudgets();
		return ArrayHelper.sortBudgetArray(result, "displayOrder", true);
	}

	/**
	 * Flattens the category tree into display order. Roots (no parent) are sorted by display
	 * order, and each is followed at once by its whole subtree from addCategoryWithChilds, so
	 * indentation-free lists still keep every parent ahead of its children.
	 */
	public List<Category> categoriesFlatArray() {
		List<Category> categories = new ArrayList<>();    //Categories to return

		//Load only root categories
		List<Category> rootCategories = new ArrayList<>();
		for (Category category : getCategories()){
			if (category.getParentCategory() == null)
				rootCategories.add(category);
		}

		//Sort root categories
		rootCategories = Category.sortCategoriesByDisplayOrder(rootCategories);

		//Add root categories
		for (Category category : rootCategories){
			categories = addCategoryWithChilds(category, categories);
		}

		return categories;
	}

	public List<CustomReport> customReports() {
		return DatabaseLayer.getSharedLayer().getReportsForUser(this);
	}

	public String entityName() {
		return "User";
	}

	/**
	 * Equal only when the other id is present and numerically equal to this one. Two users with
	 * null ids are equal only if they are the same instance. This object's id must be non-null
	 * whenever the other's is, because it is unboxed.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof User)) {
			return false;
		}
		User other = (User) obj;
		if (other.getId() == null)
			return false;

		return other.getId().longValue() == getId().longValue();
	}

	/**
	 * Case-insensitive substring filter over a cache the caller supplies, not over the database.
	 * For example, "cof" matches "Coffee Shop" because both sides are upper-cased. An empty filter
	 * returns every cached payee. The result is always a new list, so changing it leaves the cache
	 * as it was.
	 */
	public List<Payee> filteredPayeesArray(String filteredString, List<Payee> searchPayeesCache) {
		String                filteredStringUpper = filteredString.toUpperCase();
		ArrayList<Payee> returns             = new ArrayList<Payee>();

		if (filteredString.length() > 0) {
			for (Payee payee : searchPayeesCache) {
				String name = payee.getName().toUpperCase();

				if (name.contains(filteredStringUpper))
					returns.add(payee);
			}
		} else {
			returns.addAll(searchPayeesCache);
		}

		return returns;
	}

	public Payee findPayeeWithName(String name) {
		return DatabaseLayer.getSharedLayer().getPayeeWithName(this, name);
	}

	public Payee findPayeeWithNameCaseSensitive(String name) {
		return DatabaseLayer.getSharedLayer().getPayeeWithNameCaseSensitive(this, name);
	}

	public List<AccountGroup> getAccountGroups() {
		return DatabaseLayer.getSharedLayer().getAccountGroupsByUser(this);
	}

	public List<Account> getAccounts() {
		return DatabaseLayer.getSharedLayer().getAccountsByUser(this);
	}

	/**
	 * Walks bank, then online user, then online account, gathering the accounts in a HashSet.
	 * Duplicates are dropped according to OnlineBankAccount's equals and hashCode, and the
	 * returned order follows the set. getAllOnlineBankAccountsCount instead asks the database for
	 * the number directly.
	 */
	public ArrayList<OnlineBankAccount> getAllOnlineBankAccounts() {
		Set<OnlineBankAccount> result = new HashSet<>();
		for (OnlineBank bank : getOnlineBanks()) {
			for (OnlineBankUser user : bank.getOnlineUsers()) {
				result.addAll(user.getOnlineAccounts());
			}
		}

		return new ArrayList<>(result);
	}

	public int getAllOnlineBankAccountsCount() {
		return DatabaseLayer.getSharedLayer().getAllOnlineBankAccountsCount(getId());
	}

	public AppSettings getAppSettings() {
		return DatabaseLayer.getSharedLayer().getAppSettings(this);
	}

	public List<Budget> getBudgets() {
		return DatabaseLayer.getSharedLayer().getBudgetsForUser(this);
	}

	public int getBudgetsCount() {
		return DatabaseLayer.getSharedLayer().getBudgetsCountForUser(this);
	}

	public List<Category> getCategories() {
		return DatabaseLayer.getSharedLayer().getCategoriesForUser(this);
	}

	public Long getId() {
		return id;
	}

	public ArrayList<OnlineBank> getOnlineBanks() {
		return DatabaseLayer.getSharedLayer().getOnlineBanksByUserId(id);
	}

	public List<Payee> getPayees() {
		return DatabaseLayer.getSharedLayer().getPayees(this);
	}

	public String getProtectionPassword() {
		return protectionPassword;
	}

	/**
	 * An empty code stays empty instead of being encrypted, matching
	 * setProtectionPasswordEncrypted, which maps empty back to empty.
	 */
	public String getProtectionPasswordEncrypted() {
		if (protectionPassword.equals(""))
			return "";
		else
			return encryptString(protectionPassword);
	}

	/**
	 * Root categories in database order; getTopCategories applies the same filter and then sorts
	 * by display order.
	 */
	public List<Category> getRootCategories() {
		ArrayList<Category> result = new ArrayList<Category>(20);

		for (Category category : DatabaseLayer.getSharedLayer().getCategoriesForUser(this)) {
			if (category.getParentCategory() == null)
				result.add(category);
		}
		return result;
	}

	public List<SyncCommand> getSyncCommands() {
		return DatabaseLayer.getSharedLayer().getSyncCommandByUser(this);
	}

	public Boolean getSyncEnabled() {
		return syncEnabled;
	}

	public Boolean getSyncInitialImportDone() {
		return syncInitialImportDone;
	}

	public String getSyncLogin() {
		return syncLogin;
	}

	public Integer getSyncMigrationState() {
		return syncMigrationState;
	}

	public Boolean getSyncOperationsEnabled() {
		return syncOperationsEnabled;
	}

	public String getSyncPassword() {
		return syncPassword;
	}

	/**
	 * Same empty-stays-empty rule as getProtectionPasswordEncrypted.
	 */
	public String getSyncPasswordEncrypted() {
		if (syncPassword.equals(""))
			return "";
		else
			return encryptString(syncPassword);
	}

	public Integer getSyncRevision() {
		return syncRevision;
	}

	public Integer getSyncUserId() {
		return syncUserId;
	}

	public ArrayList<Tag> getTags(){
		return DatabaseLayer.getSharedLayer().getTags(this);
	}

	/**
	 * Sorts the freshly loaded tags in place by name.
	 */
	public ArrayList<Tag> getTagsArray(){
		ArrayList<Tag> tags = getTags();
		Collections.sort(tags, Tag.comparatorByName);
		return tags;
	}

	public List<Category> getTopCategories() {
		ArrayList<Category> result = new ArrayList<Category>(20);

		for (Category category : DatabaseLayer.getSharedLayer().getCategoriesForUser(this)) {
			if (category.getParentCategory() == null)
				result.add(category);
		}

		Collections.sort(result, Category.comparatorByDisplayOrder);
		return result;
	}

	public Boolean getTouchIDEnabled() {
		return touchIDEnabled;
	}

	/**
	 * Consistent with equals because it depends only on id: 101 for a null id, otherwise 101 +
	 * id.hashCode(). For example, id 5 gives 106.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		hash = 101 * hash + ((id == null) ? 0 : id.hashCode());
		return hash;
	}

	/**
	 * Returns the command whose order equals count − 1, which relies on orders running 0..n−1 with
	 * no gaps. For example, with 3 commands it returns the one with order 2. An empty list, or no
	 * command holding that order, gives null. getSyncCommands is queried twice here.
	 */
	public SyncCommand lastSyncCommand() {
		List<SyncCommand> allCommands = getSyncCommands();
		int               commandsNum = allCommands.size();
		for (SyncCommand command : getSyncCommands()) {
			if (command.getOrder() == commandsNum - 1)
				return command;
		}

		return null;
	}

	/**
	 * Clears every persisted field so shared references see an emptied user; touchIDEnabled and
	 * the runtime flags keep their values. Methods that call equals on protectionPassword or
	 * syncPassword throw until those fields are set again.
	 */
	public void makeNullByReference() {
		id = null;
		protectionPassword = null;
		syncEnabled = null;
		syncInitialImportDone = null;
		syncLogin = null;
		syncPassword = null;
		syncOperationsEnabled = null;
		syncRevision = null;
		syncUserId = null;
		syncMigrationState = null;
	}

	/**
	 * Keeps accounts that are neither investment nor forex accounts, in the order the database
	 * returns them.
	 */
	public List<Account> nonInvestmentAccountsArray() {
		List<Account> accounts = DatabaseLayer.getSharedLayer().getAccountsByUser(this);
		List<Account> retVal   = new ArrayList<>();

		for (Account account : accounts) {
			if (!account.isInvestmentAccount() && !account.isForexAccount())
				retVal.add(account);
		}

		return retVal;
	}

	/**
	 * Builds one objectData element holding the current protection code under
	 * protectinoPasswordSettingsGID. Both attribute values are escaped with
	 * URLHelper.addXMLSpecialChars, and a null code is written as an empty value. Unlike
	 * protectinoPasswordSettingsDataXML, it has no enabled attribute.
	 */
	public String objectDataXML() {
		StringBuilder result = new StringBuilder();

		String value = getProtectionPassword() == null ? "" : getProtectionPassword();

		result.append(String.format("<objectData objectGID='%s' key='protectionPassword' value='%s'></objectData>",
				URLHelper.addXMLSpecialChars(protectinoPasswordSettingsGID()),
				URLHelper.addXMLSpecialChars(value)));

		return result.toString();
	}

	/**
	 * Returns the first online user of the first bank whose service id matches and whose bank id
	 * is "-1". A matching bank with no users is passed over and the search goes on. Null or empty
	 * serviceId, or no hit, gives null.
	 */
	public OnlineBankUser onlineBanksCustomerUserForServiceId(String serviceId) {
		if (serviceId == null || serviceId.isEmpty())
			return null;

		for (OnlineBank onlineBank : getOnlineBanks()) {
			if (onlineBank.getServiceId().equals(serviceId) && onlineBank.getBankId().equals("-1")) {
				if (onlineBank.getOnlineUsers().size() > 0)
					return onlineBank.getOnlineUsers().get(0);
			}
		}

		return null;
	}

	/**
	 * Collects the distinct online users behind this user's accounts, reached from account to
	 * online bank account to online user. With a non-null serviceId, an account counts only if it
	 * is an online account and its user's bank, when present, has that service id; a null
	 * serviceId skips these checks. Users whose bank is missing or has bank id "-1" are always
	 * left out, the opposite of onlineBanksCustomerUserForServiceId.
	 */
	public ArrayList<OnlineBankUser> onlineBanksUsersForServiceId(String serviceId) {
		Set<OnlineBankUser> result = new HashSet<>();//Собираемые юзеры
		for (Account account : getAccounts()) {
			OnlineBankAccount accBIld = account.getOnlineBankAccount();    //OnlineBankAccount этого аккаунта
			if (accBIld == null)
				continue;

			OnlineBankUser user = accBIld.getOnlineUser();    //OnlineBankUser этого аккаунта
			if (user == null)
				continue;

			if (serviceId != null) {//Если необходимо отфильтровать по serviceId
				boolean acceptable = true;

				if (!account.isOnlineAccount())
					acceptable = false;

				if (user.getOnlineBank() != null && !user.getOnlineBank().getServiceId().equals(serviceId))
					acceptable = false;

				if (!acceptable)
					continue;
			}

			if (user == null || user.getOnlineBank() == null || user.getOnlineBank().getBankId().equals("-1"))
				continue;

			result.add(account.getOnlineBankAccount().getOnlineUser());    //Собираем подходящего юзера
		}

		return new ArrayList<>(result);
	}

	/**
	 * Sorts the freshly loaded payees in place by name.
	 */
	public List<Payee> payeesSortedArray() {
		List<Payee> payees = getPayees();
		Collections.sort(payees, Payee.comparatorByName);
		return payees;
	}

	/**
	 * Like objectDataXML but adds enabled='1' or '0' from touchIDEnabled. The code isn't
	 * null-guarded here and touchIDEnabled is unboxed, so both must be non-null.
	 */
	public String protectinoPasswordSettingsDataXML() {
		return String.format("<objectData objectGID='%s' key='protectionPassword' value='%s' enabled='%d'></objectData>",
				URLHelper.addXMLSpecialChars(protectinoPasswordSettingsGID()),
				URLHelper.addXMLSpecialChars(getProtectionPassword()),
				touchIDEnabled ? 1 : 0);
	}

	/**
	 * Prefixes the sync user id. For example, 42 gives "42_protection_password", the default 0
	 * gives "0_protection_password", and null gives "_protection_password".
	 */
	public String protectinoPasswordSettingsGID() {
		return (syncUserId == null ? "" : syncUserId) + "_protection_password";
	}

	/**
	 * Detaches the account by clearing its user reference and saving it through DatabaseLayer;
	 * removeBudgetsObject does the same for a budget.
	 */
	public void removeAccountsObject(Account value) {
		value.setUser(null);
		DatabaseLayer.getSharedLayer().updateEntity(value);
	}

	public void removeBudgetsObject(Budget value) {
		value.setUser(null);
		DatabaseLayer.getSharedLayer().updateEntity(value);
	}

	/**
	 * Keeps only saved reports and sorts them by creationDate through ArrayHelper;
	 * unSavedCustomReports returns the complement with the same sort.
	 */
	public List<CustomReport> savedCustomReports() {
		List<CustomReport> employees = new ArrayList<>();

		for (CustomReport customReport : customReports()) {
			if (customReport.isReportSaved())
				employees.add(customReport);
		}

		return ArrayHelper.sortCustomReportArray(employees, "creationDate", false);
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Tells a plain code from the stored form by length alone. Exactly 4 characters is taken as
	 * unencrypted; anything else, null included, goes through setProtectionPasswordEncrypted. For
	 * example, "1234" is kept as is, while a 24-character Base64 value is decrypted. A plain code
	 * must therefore be exactly 4 characters, and null input throws there.
	 */
	public void setProtectionPassword(String protectionPassword) {
		//If protectionPassword is non encrypted yet
		if (protectionPassword != null && protectionPassword.length() == 4)
			this.protectionPassword = protectionPassword;
		else
			setProtectionPasswordEncrypted(protectionPassword);
	}

	public void setSyncEnabled(Boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public void setSyncInitialImportDone(Boolean syncInitialImportDone) {
		this.syncInitialImportDone = syncInitialImportDone;
	}

	public void setSyncLogin(String syncLogin) {
		this.syncLogin = syncLogin;
	}

	public void setSyncMigrationState(Integer syncMigrationState) {
		this.syncMigrationState = syncMigrationState;
	}

	public void setSyncOperationsEnabled(Boolean syncOperationsEnabled) {
		this.syncOperationsEnabled = syncOperationsEnabled;
	}

	public void setSyncPassword(String syncPassword) {
		this.syncPassword = syncPassword;
	}

	/**
	 * Reverse of getSyncPasswordEncrypted: empty stays empty, and anything that fails to decrypt
	 * also becomes empty. The argument must be non-null.
	 */
	public void setSyncPasswordEncrypted(String syncPasswordEncrypted) {
		if (syncPasswordEncrypted.equals(""))
			syncPassword = "";
		else
			syncPassword = decryptString(syncPasswordEncrypted);
	}

	public void setSyncRevision(Integer syncRevision) {
		this.syncRevision = syncRevision;
	}

	public void setSyncUserId(Integer syncUserId) {
		this.syncUserId = syncUserId;
	}

	public void setTouchIDEnabled(Boolean touchIDEnabled) {
		this.touchIDEnabled = touchIDEnabled;
	}

	/**
	 * Reports only the sync state; id, login and both passwords are left out.
	 */
	@Override
	public String toString() {
		return String.format("Sync enabled: %s; syncOperationsEnabled: %s; syncRevision: %s; syncUserId: %s; syncMigrationState: %s",
				syncEnabled, syncOperationsEnabled, syncRevision, syncUserId, syncMigrationState);
	}

	public List<CustomReport> unSavedCustomReports() {
		List<CustomReport> employees = new ArrayList<>();

		for (CustomReport customReport : customReports()) {
			if (!customReport.isReportSaved())
				employees.add(customReport);
		}

		return ArrayHelper.sortCustomReportArray(employees, "creationDate", false);
	}
}
