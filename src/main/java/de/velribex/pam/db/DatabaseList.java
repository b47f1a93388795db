/*
 * Keeps the saved list of database connections as an in-memory map from UUID to entry, loaded once
 * by the singleton and rewritten to the JSON file after every change. Loading prefers the JSON
 * file, falls back to the older INI settings, and otherwise reads a bundled default list. Saved
 * passwords are stored AES-GCM encrypted with a key read from a classpath resource, and the
 * entry's other fields are bound in as associated data. EntryBean and FileBean are the JSON
 * shapes, and DatabaseEntry converts to and from them.
 */
package de.velribex.pam.db;

import com.fasterxml.jackson.jr.ob.JSON;

import de.velribex.pam.Config;
import de.velribex.pam.ConfigIni;
import de.velribex.pam.Cryption;
import de.velribex.pam.DatabaseListEntry;
import de.velribex.pam.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DatabaseList {
	public record DatabaseEntry(String name, String server, String url, String username, boolean savePassword,
			Optional<String> password) {
	
			/**
			 * A new random 12-byte IV is drawn on every save, so the same password encrypts
			 * differently each time. iv and passwordEnc stay null when there is no password or
			 * savePassword is false, and passwordEnc is also null if encryption fails, which means
			 * the password is not stored.
			 */
			EntryBean toEntryBean(UUID id, SecureRandom rng, Cipher cipher, SecretKey secretKey) {
				EntryBean bean = new EntryBean();
				bean.id = id;
				bean.name = name;
				bean.server = server;
				bean.url = url;
				bean.username = username;
				bean.savePassword = savePassword;
				if(password.isPresent() && savePassword) {
					bean.iv = new byte[12];
					rng.nextBytes(bean.iv);
					GCMParameterSpec parameterSpec = new GCMParameterSpec(128, bean.iv);		
					try {
						cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
						// Binding these fields as AAD makes decryption fail if any of them is
						// edited in the JSON, for example after a rename.
						cipher.updateAAD(
								//same AAD also needs to be set when decrypting
								"%s %s %s %s %s".formatted(name, server, url, username, savePassword).getBytes(StandardCharsets.UTF_8));
						bean.passwordEnc = cipher.doFinal(password.get().getBytes(StandardCharsets.UTF_8));
					} catch (GeneralSecurityException e) {
						bean.passwordEnc = null;
					}		
				}
				
				return bean;
			}
	
			/**
			 * Decrypts passwordEnc with the stored IV and the same AAD string. If that fails, for
			 * example after a tag mismatch, or if nothing is encrypted, the result falls back to
			 * passwordPlain, which is empty when absent.
			 */
			private static DatabaseEntry fromEntryBean(EntryBean bean, Cipher cipher, SecretKey secretKey) {
				Optional<String> pw;
				if(bean.passwordEnc != null) {
					try {
						GCMParameterSpec parameterSpec = new GCMParameterSpec(128, bean.iv);		
						cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
						cipher.updateAAD(
								//same AAD was set when encrypting
								"%s %s %s %s %s".formatted(bean.name, bean.server, bean.url, bean.username, bean.savePassword).getBytes(StandardCharsets.UTF_8));
						pw = Optional.of(new String(cipher.doFinal(bean.passwordEnc), StandardCharsets.UTF_8));
					} catch (GeneralSecurityException e) {
						pw = Optional.ofNullable(bean.passwordPlain);
					}
				} else {
					pw = Optional.ofNullable(bean.passwordPlain);
				}

				String url;
				if(bean.url != null) {
					 url = bean.url;
				} else {
					// Entries without a url are resolved from filename against the configured
					// database directory.
					url = Config.getDatabasePath().resolve(bean.filename).toString();
				}
				
				return new DatabaseEntry(bean.name, bean.server, url, bean.username, bean.savePassword, 
						pw);
			}
		}

	private static final Logger LOGGER = Utils.getLogger(DatabaseList.class);
	private static final JSON JsonConfig;
	static {
		// USE_FIELDS reads and writes the public bean fields directly, PRESERVE_FIELD_ORDERING
		// keeps their declared order in the output, and output is pretty-printed.
		JsonConfig = JSON.std
				.with(JSON.Feature.USE_FIELDS)
				.with(JSON.Feature.PRESERVE_FIELD_ORDERING)
				.with(JSON.Feature.PRETTY_PRINT_OUTPUT);
	}
	private static final int GCM_TAG_LENGTH = 128;
	private static final int GCM_IV_LENGTH = 12;
	/**
	 * Loaded during class initialization; an IOException here becomes a RuntimeException and the
	 * class fails to initialize.
	 */
	private final static byte[] KEY = readKey();

	private static byte[] readKey() {
		try(var is = DatabaseList.class.getResourceAsStream("DatabaseList.key")) {
			return is.readAllBytes();
		} catch (IOException e1) {
			throw new RuntimeException("Failed to load keyfile", e1);
		}
	}
	
	private UUID mostRecentId = Utils.NUL_UUID;
	private Map<UUID, DatabaseEntry> entries = new HashMap<>();
	/**
	 * Static initializers run in text order, so INSTANCE must stay below LOGGER, JsonConfig and
	 * KEY: its constructor calls load(), which needs all three.
	 */
	private static final DatabaseList INSTANCE = new DatabaseList();

	private DatabaseList() {
		load();
	}
	
	public static DatabaseList getDefault() {
		return INSTANCE;
	}

	/**
	 * On any load error the warning is logged and entries stays as it was, which is the initial
	 * empty map when the JSON could not be fully read.
	 */
	private void load() {
		try {
			if(Files.exists(Config.getDatabaseJsonPath())) {
				loadNewFormat(Files.readAllBytes(Config.getDatabaseJsonPath()));
			} else if(Files.exists(Config.getDatabaseIniPath(true))) {
				loadOldFormat();
			} else {
				//load default list
				try(var is = DatabaseList.class.getResourceAsStream("databases-default.json")) {
					loadNewFormat(is.readAllBytes());
				}
			}
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.log(Level.WARNING, "Failed to load database list", e);
		}
	}
	
	/**
	 * Entries read from the old format are not written as JSON until the next change calls
	 * saveNewFormat. The user defaults to sysdba, a password that fails to decrypt becomes empty,
	 * and mostRecentId becomes the first entry's new UUID, or null when there are none.
	 */
	private void loadOldFormat() {
		entries = new HashMap<>();
		UUID mostRecent = null;
		for(DatabaseListEntry entry : ConfigIni.getDatabases()) {
			String user = Config.getLastUser(entry.id());
			if (user.isEmpty()) user = "sysdba";
			String password;
			try {
				password = Cryption.decrypt(ConfigIni.getSavedPassword(entry.id(), user));
			} catch (Exception e) {
				password = "";
			}
			
			DatabaseEntry dbEntry = new DatabaseEntry(entry.name(), entry.server(), entry.url(), 
					user, true, Utils.filterValue(password, p->!p.isEmpty()));
			
			var uuid = UUID.randomUUID();
			if(mostRecent==null) {
				mostRecent = uuid;
			}
			
			entries.put(uuid, dbEntry);
		}
		this.mostRecentId = mostRecent;
	}
		
	private void loadNewFormat(byte[] data) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		SecretKey secretKey = new SecretKeySpec(KEY, "AES");
		
		FileBean fileB = JsonConfig.beanFrom(FileBean.class, data);
		// A missing or NUL id gets a fresh random UUID. When two beans share an id, (a,b)->a keeps
		// the first.
		entries = fileB.databases.stream().collect(Collectors.toMap(
				b->b.id!=null&&!Objects.equals(b.id,Utils.NUL_UUID)?b.id:UUID.randomUUID(), 
				b->DatabaseEntry.fromEntryBean(b, cipher, secretKey), (a,b)->a, HashMap::new));
		
		// A stored mostRecentId that matches no loaded entry is reset to NUL_UUID.
		mostRecentId = entries.containsKey(fileB.mostRecentId)? fileB.mostRecentId : Utils.NUL_UUID;
	}
	
	/**
	 * Serializes the whole map each time, re-encrypting every saved password. On failure only a
	 * warning is logged, and the in-memory change remains.
	 */
	private void saveNewFormat() {
		try {
			SecureRandom rng = new SecureRandom();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			SecretKey secretKey = new SecretKeySpec(KEY, "AES");

			List<EntryBean> databasesB = entries.entrySet().stream()
					.map(e->e.getValue().toEntryBean(e.getKey(), rng, cipher, secretKey))
					.toList();
			
			FileBean fileB = new FileBean();
			fileB.mostRecentId = mostRecentId;
			fileB.databases = databasesB;
			byte[] file = JsonConfig.asBytes(fileB);
			
			Files.write(Config.getDatabaseJsonPath(), file);
			
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.log(Level.WARNING, "Failed to save database list");
		}
	}
	
	static class FileBean {
		//fields will be looked at directly
		public UUID mostRecentId;
		public List<EntryBean> databases;
	}
	static class EntryBean {
		//fields will be looked at directly
		public UUID id;
		public String name;
		public String server;
		public String filename; //used to determine url when url is not set
		public String url;
		public String username;
		public boolean savePassword;
		public String passwordPlain;
		public byte[] iv;
		public byte[] passwordEnc;
	}
	
	
	/**
	 * The entry whose key equals id is skipped. A null id, used for new entries, matches no key,
	 * so every entry is checked.
	 */
	public boolean nameIsUsedByOtherDatabase(String name, UUID id) {
		//null for new entries
		for(var entry : entries.entrySet()) {
			if(Objects.equals(entry.getKey(), id)) {
				continue;
			}
			if(entry.getValue().name().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean nameIsUsedByAnyDatabase(String name) {
		return entries.values().stream().anyMatch(e->Objects.equals(e.name(),name));
	}
	
	/**
	 * Each mutator updates the map and then immediately rewrites the JSON file.
	 */
	public void updateEntry(UUID id, DatabaseEntry entry) {
		entries.put(id, entry);
		saveNewFormat();
	}
	
	public UUID addEntry(DatabaseEntry entry) {
		UUID id = UUID.randomUUID();
		entries.put(id, entry);
		saveNewFormat();
		return id;
	}
	
	public void deleteEntry(UUID id) {
		entries.remove(id);
		saveNewFormat();
	}
	
	
	public static String getDatabaseNameFromPath(String databasePath) {
		return Utils.withoutExtension(Utils.getFileNameFromPath(databasePath));
	}
	
	public List<Map.Entry<UUID, DatabaseEntry>> getEntries() {
		return entries.entrySet().stream().sorted(Comparator.comparing(e->e.getValue().name())).toList();
	}
	
	/**
	 * "localhost" always comes first. The pre-seeded set drops it and repeated servers from the
	 * rest, which follow in map order; for example servers a, localhost, a give [localhost, a].
	 */
	public List<String> getServers() {
		HashSet<Object> hashSet = new HashSet<>(List.of("localhost"));
		return Stream.concat(Stream.of("localhost"), entries.values().stream().map(e->e.server())
			.filter(hashSet::add)).toList();
	}
	
	/**
	 * Same pattern as getServers, with sysdba always first and duplicate usernames removed.
	 */
	public List<String> getUsers() {
		HashSet<Object> hashSet = new HashSet<>(List.of("sysdba"));
		return Stream.concat(Stream.of("sysdba"), entries.values().stream().map(e->e.username())
			.filter(hashSet::add)).toList();
	}
	
	/**
	 * Returns null for an unknown id.
	 */
	public DatabaseEntry getEntry(UUID databaseId) {
		return entries.get(databaseId);
	}

	public UUID getMostRecentId() {
		return mostRecentId;
	}
	public void setMostRecentId(UUID id) {
		this.mostRecentId = id;
		saveNewFormat();
	}
}
