/*
 * Keeps authorization fields for each named configuration in an RSA-encrypted file under a
 * per-user cache folder, and guards each read and write with a lock file shared across processes.
 * The public entry points are synchronized and share the static lock channel, the lock and the
 * last-modified map. A write turns the map into id=value lines, encrypts them with the public half
 * of a per-user key and records the file's modification time. A read decrypts with that key,
 * retries with the built-in key if that fails, and parses the lines back into a map. Comparing the
 * recorded time with the file's current time lets callers notice changes made elsewhere.
 */
package com.lanronia.client.core.service;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local authorization cache.
 */
public final class AuthCache {
  /**
   * The number, not the name, is what the cache file stores before the equals sign.
   */
  public enum EnumAuthField {
    CONNECT_URL(0), ACCESS_TOKEN(1), REFRESH_TOKEN(2), EXPIRES_IN(3),
    USER(4), PASSWORD(5), SAVE_CREDENTIALS(6);

    private int id;

    private EnumAuthField(final int id) {
      this.id = id;
    }

    public int getId() {
      return this.id;
    }

    /**
     * Indexes values() by position, so it relies on each id equalling its declaration position;
     * ids outside 0..6 give null, e.g. get(7) returns null.
     */
    public static EnumAuthField get(final int id) {
      if ((EnumAuthField.values().length > id) && (id >= 0)) {
        return EnumAuthField.values()[id];
      }
      return null;
    }
  }

  private static final Logger LOG = Logger.getLogger(AuthCache.class.getName());
  private static final String APPDATA = "APPDATA";
  /**
   * Matches os.name values that start with Windows or windows.
   */
  private static boolean isWindows = System.getProperty("os.name").matches("^[Ww]indows.*");
  /**
   * On Windows the base is the APPDATA environment folder, elsewhere the user's home folder, with
   * /Lanronia appended in both cases.
   */
  private static final String DEFAULT_APP_DATA_LANRONIA_FOLDER =
      (isWindows ? System.getenv(APPDATA) : System.getProperty("user.home")) + "/Lanronia";
  private static final String CACHE_FOLDER = "/ConnectClient/";
  private static final String DEFAULT_CACHE_SUBFOLDER = "";
  private static final String CACHE_FILE = "cache.txt";
  private static final String NAMED_CACHE_FILE = "%s_cache.txt";
  private static final String LOCK_FILE = ".lock";
  private static final String KEY_FILE = ".key";
  private static final String KEY_ALGORITHM = "RSA";
  private static final int KEY_SIZE = 4096;
  private static final int LOCK_SLEEP_TIME = 1000;
  /**
   * 60 000 ms, so acquireLock makes at most 60 attempts, one second apart.
   */
  private static final int LOCK_TIMEOUT = LOCK_SLEEP_TIME * 60;
  private static final String NEW_LINE = "\n";
  private static final String EQUALS = "=";
  /**
   * Matches a line that starts with digits followed by an equals sign; (?s) lets the value part
   * match any character.
   */
  private static final String FIELD_LINE = "(?s)\\d+" + EQUALS + ".*";

  /** The built-in key, kept to read a cache written before this user's own key was made. */
  private static final BigInteger PRIVATE_MODULUS = new BigInteger("627535060474830623029525503301834756384620796336184613939418638649659212817051666601444272377870412096235142391342030981079465208350187888190492332308883685384835549708875988772452421577540329739846918385717271556440777553801081021637711766578760124379659758919642780296721377700615307469863342772234046221052823343408081601044368708897764370638963560732915579339826878465154264487950683539691221466893114132255225125558602858989461392284416254442760062173130960906435905435061824634653440113946802724283342261753957682118398263198114080931350613759203370820119155902665857176321110747418713971508406220393284878533972339370259688258124640001834273912070526666472449683281226662786004817463871721192159392382647925472942405190253947461539672764067143648826259615669911527248386297407226951530949647214990718898286422611561020537891354552384968843527663731022423272925578666082296769309912863549367881722858178488905873178018625860974755613268550972482332679915346369302908118338583021562232145374795837641817920724796792916232718247705655335833121050386299335419378384960654794623627564729957276969382429323224859968599615370361027207710273581513450017442278289967706667424469705217606882626046129347278814507481659309706507866108357");
  private static final BigInteger PRIVATE_EXPONENT = new BigInteger("176089380992906833659047164284613900085648968439544609157360098337843247687650947538040498787387840127710518769195720733967855794155361936979464332989919754859501133087358735272066161600484713427770340862617157085660709205706728717944329453398590089374581426774680420673157241495862116123270623824425654363262911352141151115296793270314934873064841843262253650671520153424389076764780399931259007320691584431575653295985820324043154172514921569788094626598164065658625757983288630163591204414231376201223288588028980297757867220962407768868387899767028548596700967042281842523651452258190490103850337830432160595026302870852921532907815558880517899732583745345860831043382699495316399649701712290682151637509452882033367665210534042753932160008130611072023910692484612243801993563928966164047446280983208587172088581554496836063826550762343918197937397082946000636118454638175731620970525518969126425562645296127164772898465163043532990441244371400129932302221116817464589913655772769053974040486496986058959243254873069707569520850371347807370395955235352256606950144731423690330697766868975350965036973069458333068180216878182812827130350612541045604635719808823289334128680410607966608619136857417871803931757749267229456940473673");
  private static FileChannel fileLockChannel;
  private static FileLock fileLock;
  /**
   * Maps a cache file path to that file's modification time as of its last successful load or
   * cache; hasChanged reads it.
   */
  private static final Map<String, Long> lastModified = new HashMap<String, Long>();

  /**
   * Default constructor.
   *
   * Must remain private to prevent instantiation.
   */
  private AuthCache() {
    super();
  }

  /**
   * A path never loaded or cached counts as time 0, so any existing file reports a change, while a
   * missing file, whose lastModified is 0, never does.
   */
  public static synchronized boolean hasChanged(String configName) {
    File authCache = new File(getCacheFilePath(configName));
    Long lastRead = lastModified.get(authCache.getPath());
    return authCache.lastModified() > (lastRead == null ? 0 : lastRead);
  }

  /**
   * Load the cached values of authorization related fields.
   *
   * @return the cached values as an <code>Map&lt;EnumAuthField, String&gt;</code>.
   */
  public static synchronized Map<EnumAuthField, String> load(String configName) {
    return loadFields(getCacheFilePath(configName));
  }

  /**
   * Load the cached values for the authorization related fields.
   *
   * @return the cached values as an <code>Map&lt;EnumAuthField, String&gt;</code>.
   */
  private static Map<EnumAuthField, String> loadFields(final String cachePath) {
    File authCache = new File(cachePath);
    InputStream is = null;
    try {
      // When the file is missing or the lock can't be had, nothing is read and the empty map is
      // returned.
      if (authCache.exists() && acquireLock()) {
        RSAPrivateCrtKey key = getUserKey();
        is = new FileInputStream(authCache);
        String decryptedValue;
        // RsaEncryptService.decrypt closes the stream and wraps padding failures in IOException,
        // so a cache not written with the user key is retried from a fresh stream with the
        // built-in key.
        try {
          decryptedValue = RsaEncryptService.decrypt(is, key.getModulus(), key.getPrivateExponent());
        } catch (IOException e) {
          close(is);
          is = new FileInputStream(authCache);
          decryptedValue = RsaEncryptService.decrypt(is, PRIVATE_MODULUS, PRIVATE_EXPONENT);
        }
        // Recorded only after a decrypt succeeds, so a file that failed to load keeps showing as
        // changed in hasChanged.
        lastModified.put(authCache.getPath(), authCache.lastModified());
        return getCachedAuthFields(decryptedValue);
      }
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } catch (GeneralSecurityException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } finally {
      // Runs on every path, including the early return, so the stream is closed and the lock file
      // removed.
      close(is);
      releaseLock();
    }
    // Collections.emptyMap is immutable, so callers can't add to the result returned on this path.
    return Collections.emptyMap();
  }

  /**
   * Store the values in the cache for the authorization related fields.
   *
   * @param value new authorization credentials.
   */
  public static synchronized void cache(final String configName,
      final Map<EnumAuthField, String> value) {
    cacheFields(value, getCacheFilePath(configName));
  }

  /**
   * Store the values in the cache for the authorization related fields.
   *
   * @param value new authorization credentials.
   */
  private static void cacheFields(final Map<EnumAuthField, String> value, final String cachePath) {
    File authCache = new File(cachePath);
    // Creates the cache folder first, because the lock and key files live in it and the streams
    // opened below don't create folders.
    if (authCache.getParent() != null) {
      new File(authCache.getParent()).mkdirs();
    }
    OutputStream os = null;
    try {
      if (acquireLock()) {
        RSAPrivateCrtKey key = getUserKey();
        // The old file is deleted and recreated rather than overwritten; if deletion fails the
        // method returns, and the finally block still releases the lock.
        if (authCache.exists() && !authCache.delete()) {
          return;
        }
        authCache.createNewFile();
        os = new FileOutputStream(authCache);
        // Encrypts with the user key's public exponent, so loadFields reads it back with the same
        // key's private exponent; encrypt also closes os.
        RsaEncryptService.encrypt(getValueToCache(value), os, key.getModulus(), key.getPublicExponent());
        lastModified.put(authCache.getPath(), authCache.lastModified());
      }
    } catch (FileNotFoundException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } catch (GeneralSecurityException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    } finally {
      close(os);
      releaseLock();
    }
  }

  private static boolean acquireLock() throws IOException {
    int sleepCount = 0;
    File lockFile = new File(getLockFilePath());
    boolean locked = false;
    // Each round opens a channel on the lock file and tries a non-blocking lock; tryLock gives
    // null while another process holds it, so the channel is closed and the thread sleeps one
    // second.
    for (; !locked && ((sleepCount * LOCK_SLEEP_TIME) < LOCK_TIMEOUT); sleepCount++) {
      if (fileLock == null) {
        fileLockChannel = new FileOutputStream(lockFile).getChannel();
        fileLock = fileLockChannel.tryLock();
        locked = (fileLock != null);
      }
      if (!locked) {
        close(fileLockChannel);
        try {
          Thread.sleep(LOCK_SLEEP_TIME);
        } catch (InterruptedException e) {
          LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }
      }
    }
    // Timed out waiting: drop any stale lock and take it over.
    if (!locked) {
      // After the wait, plain creation of the lock file stands in for the lock, and
      // createNewFile's result decides whether the caller goes on.
      releaseLock();
      if (lockFile.getParent() != null) {
        new File(lockFile.getParent()).mkdirs();
      }
      locked = lockFile.createNewFile();
    }
    return locked;
  }

  /**
   * Nulls both fields so the next acquireLock opens a fresh channel, then deletes the lock file;
   * callers reach this from finally blocks even when no lock was taken.
   */
  private static void releaseLock() {
    try {
      if (fileLock != null) {
        fileLock.release();
        fileLock = null;
      }
      if (fileLockChannel != null) {
        fileLockChannel.close();
        fileLockChannel = null;
      }
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
    }
    new File(getLockFilePath()).delete();
  }

  /**
   * Parses the decrypted cache content, one <code>id=value</code> pair per line.
   */
  private static Map<EnumAuthField, String> getCachedAuthFields(final String value) {
    Map<EnumAuthField, String> result = new HashMap<EnumAuthField, String>();
    if (value == null) {
      return result;
    }
    // StringTokenizer drops empty tokens, so blank lines inside a value are lost. Example:
    // "1=abc\nxyz\n3=3600" gives ACCESS_TOKEN "abc\nxyz" and EXPIRES_IN "3600".
    StringTokenizer strTokenized = new StringTokenizer(value, NEW_LINE);
    EnumAuthField field = null;
    while (strTokenized.hasMoreTokens()) {
      String line = strTokenized.nextToken();
      if (line != null) {
        int separator = line.indexOf(EQUALS);
        // A line that starts with no field id goes on the value before it.
        if (!line.matches(FIELD_LINE)) {
          result.put(field, result.get(field) + NEW_LINE + line);
          continue;
        }
        // A numeric id with no matching field is stored under the null key, and continuation lines
        // after it join that entry.
        field = EnumAuthField.get(Integer.valueOf(line.substring(0, separator)));
        result.put(field, line.substring(separator + 1));
      }
    }
    return result;
  }

  /**
   * Serializes the fields as <code>id=value</code> lines, skipping null keys and values.
   */
  private static String getValueToCache(final Map<EnumAuthField, String> value) {
    // Example: a map of ACCESS_TOKEN to "t" and USER to "u" gives "1=t\n4=u\n", in the map's
    // iteration order.
    StringBuffer result = new StringBuffer();
    for (Map.Entry<EnumAuthField, String> entry : value.entrySet()) {
      if (entry.getKey() != null && entry.getValue() != null) {
        result.append(entry.getKey().getId()).append(EQUALS).append(entry.getValue()).append(NEW_LINE);
      }
    }
    return result.toString();
  }

  /** @return the cache folder path. */
  private static String getCacheFolderPath() {
    final StringBuffer result = new StringBuffer();
    // The embt.appdata.dir system property, when set and non-empty, replaces the default base
    // folder.
    String appDataDirectoryPath = System.getProperty("embt.appdata.dir");
    if (null == appDataDirectoryPath || "".equals(appDataDirectoryPath)) {
      appDataDirectoryPath = DEFAULT_APP_DATA_LANRONIA_FOLDER;
    }
    if (null != appDataDirectoryPath) {
      result.append(appDataDirectoryPath);
    }
    result.append(CACHE_FOLDER);
    // The optional com.lanronia.client.subfolder property nests the cache one level deeper; for
    // example, "x" gives <base>/ConnectClient/x/.
    String cacheSubfolder = System.getProperty("com.lanronia.client.subfolder");
    if (null == cacheSubfolder || "".equals(cacheSubfolder)) {
      cacheSubfolder = DEFAULT_CACHE_SUBFOLDER;
    }
    if (null != cacheSubfolder && !"".equals(cacheSubfolder)) {
      result.append(cacheSubfolder);
      result.append("/");
    }
    return result.toString();
  }

  public static String getCacheFilePath(String configName) {
    // For example, config "prod" gives <folder>prod_cache.txt, and a null name gives
    // <folder>_cache.txt.
    return getCacheFolderPath() + String.format(NAMED_CACHE_FILE, configName==null?"":configName);
  }

  /**
   * Gives this user's own cache key, made on first use in a file that only its owner can read, so
   * that no key shipped with the client reads the cache.
   */
  private static RSAPrivateCrtKey getUserKey() throws IOException, GeneralSecurityException {
    File keyFile = new File(getCacheFolderPath() + KEY_FILE);
    if (!keyFile.exists()) {
      // On first use a 4096-bit RSA pair is generated. The key file is created and limited to
      // owner-only reading before the PKCS#8 private key bytes are written into it.
      KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
      generator.initialize(KEY_SIZE);
      keyFile.createNewFile();
      keyFile.setReadable(false, false);
      keyFile.setReadable(true, true);
      Files.write(keyFile.toPath(), generator.generateKeyPair().getPrivate().getEncoded());
    }
    // The private CRT key carries both exponents, so this one file serves for encrypting (public
    // exponent) and for decrypting (private exponent).
    return (RSAPrivateCrtKey) KeyFactory.getInstance(KEY_ALGORITHM)
        .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
  }

  private static String getLockFilePath() {
    return getCacheFolderPath() + LOCK_FILE;
  }

  /**
   * Logs instead of throwing, so a failed close in a finally block doesn't replace the method's
   * outcome with an exception.
   */
  private static void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
      }
    }
  }
}
