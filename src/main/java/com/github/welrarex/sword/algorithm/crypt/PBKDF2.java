/*
 * Hashes raw passwords with PBKDF2 into strings laid out as {name}{salt}digest, and checks raw
 * passwords against such strings. A static block keeps the five HMAC variants the running JCE
 * providers can build, each with a fixed key length. An instance holds one algorithm and one
 * iteration count. encrypt draws a fresh 16-byte salt and calls encryptSecure; authenticate reads
 * the name and salt back from a stored string and rehashes through the same encryptSecure. The
 * overridable mixOf methods may supply alias names that are written in place of an algorithm name,
 * and initMix maps each alias back to its algorithm.
 */
package com.github.welrarex.sword.algorithm.crypt;

import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.sword.core.Strings;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class can generate salted password for a raw password and check raw
 * password string against salted password. It uses SHA1PRNG PseudoRandomNumberGeneratorArgorithm to generate
 * salt and PBKDF2 algroithm with variables mixing to hash the passwords
 */
public class PBKDF2 {

    private static final Logger log = LoggerFactory.getLogger(PBKDF2.class);

    /**
     * Lengths are in bits and equal each hash's output size, so SHA1 gives 160 bits (20 bytes) and
     * SHA512 gives 512 bits (64 bytes).
     */
    private static final int KEY_LENGTH_160 = 160;
    private static final int KEY_LENGTH_224 = 224;
    private static final int KEY_LENGTH_256 = 256;
    private static final int KEY_LENGTH_384 = 384;
    private static final int KEY_LENGTH_512 = 512;
    public static final String PBKDF2_HMAC_SHA1 = "PBKDF2WithHmacSHA1";
    public static final String PBKDF2_HMAC_SHA224 = "PBKDF2WithHmacSHA224";
    public static final String PBKDF2_HMAC_SHA256 = "PBKDF2WithHmacSHA256";
    public static final String PBKDF2_HMAC_SHA384 = "PBKDF2WithHmacSHA384";
    public static final String PBKDF2_HMAC_SHA512 = "PBKDF2WithHmacSHA512";
    /**
     * Filled once by the static block with the algorithms that SecretKeyFactory accepts here; the
     * random choices in the no-arg constructor and resetAlgorithm draw from it.
     */
    private static List<String> SUPPORTED_PBKDF2_ALGORITHMS = new ArrayList<String>();

    /**
     * You can define your mix variables for PBKDF2_HMAC_SHA1
     * algorithm.
     */

    public String[] mixOfPBKDF2_HMAC_SHA1()
    {
        // With the default empty array the real algorithm name goes into the hash string; a
        // subclass can return alias names instead, which must not repeat across any of the five
        // methods.
        return new String[] {};
    }

    public String[] mixOfPBKDF2_HMAC_SHA224()
    {
        return new String[] {};
    }

    public String[] mixOfPBKDF2_HMAC_SHA256()
    {
        return new String[] {};
    }

    public String[] mixOfPBKDF2_HMAC_SHA384()
    {
        return new String[] {};
    }

    public String[] mixOfPBKDF2_HMAC_SHA512()
    {
        return new String[] {};
    }

    /**
     * Maps each alias from the mixOf methods to its algorithm, so authenticate can turn the first
     * bracketed field back into an algorithm name.
     */
    private Map<String, String> mixOfAlgorithmsMap = new HashMap<String, String>();

    public static final Map<String, Integer> SUPPORTED_ALGORITHMS_AND_KEY_LENGTHS;
    private static final String SALT_ALGORITHM = "SHA1PRNG";

    private static final String SEPARATOR_END = "}";
    private static final String SEPARATOR_START = "{";

    /**
     * Salt length in bytes, so each hash gets 128 random bits of salt.
     */
    private static final int SALT_BYTE = 16;
    public static final int ITERATION_COUNT_MIN_VALUE = 1000;
    public static final int ITERATION_COUNT_DEFAULT_VALUE = 1688;

    private String algorithm;
    /**
     * The iteration count is not written into the hash string, so authenticate must run on an
     * instance with the same count as the one that encrypted.
     */
    private int iteration;

    /**
     * Static initializers run in source order, so the list on the earlier line already exists when
     * this block fills it.
     */
    static
    {

        Map<String, Integer> algorithms = new HashMap<String, Integer>();
        algorithms.put(PBKDF2_HMAC_SHA1, KEY_LENGTH_160);
        algorithms.put(PBKDF2_HMAC_SHA224, KEY_LENGTH_224);
        algorithms.put(PBKDF2_HMAC_SHA256, KEY_LENGTH_256);
        algorithms.put(PBKDF2_HMAC_SHA384, KEY_LENGTH_384);
        algorithms.put(PBKDF2_HMAC_SHA512, KEY_LENGTH_512);

        SUPPORTED_ALGORITHMS_AND_KEY_LENGTHS = Collections.unmodifiableMap(algorithms);

        // Probing each name at class load keeps an algorithm that this JVM cannot build out of the
        // random choices.
        getSupportedAlgoritms();

    }

    static final void getSupportedAlgoritms()
    {
        if (null != supportedAlgoritm(PBKDF2_HMAC_SHA1)) SUPPORTED_PBKDF2_ALGORITHMS.add(PBKDF2_HMAC_SHA1);
        if (null != supportedAlgoritm(PBKDF2_HMAC_SHA224)) SUPPORTED_PBKDF2_ALGORITHMS.add(PBKDF2_HMAC_SHA224);
        if (null != supportedAlgoritm(PBKDF2_HMAC_SHA256)) SUPPORTED_PBKDF2_ALGORITHMS.add(PBKDF2_HMAC_SHA256);
        if (null != supportedAlgoritm(PBKDF2_HMAC_SHA384)) SUPPORTED_PBKDF2_ALGORITHMS.add(PBKDF2_HMAC_SHA384);
        if (null != supportedAlgoritm(PBKDF2_HMAC_SHA512)) SUPPORTED_PBKDF2_ALGORITHMS.add(PBKDF2_HMAC_SHA512);
    }

    /**
     * Picks a random supported algorithm and uses the default iteration count.
     */
    public PBKDF2()
    {
        // If no variant is available there is nothing to choose from, so construction fails here.
        if (SUPPORTED_PBKDF2_ALGORITHMS.isEmpty())
        {
            throw new IllegalArgumentException("No algorithms is supported for PBKDF2");
        }

        int size = SUPPORTED_PBKDF2_ALGORITHMS.size();
        // Make a randomly choose algorithm
        algorithm = SUPPORTED_PBKDF2_ALGORITHMS.get(Numbers.random(size));
        iteration = ITERATION_COUNT_DEFAULT_VALUE;

        // Builds the alias map before any authenticate call needs it; it throws if two mixOf
        // methods share a name.
        initMix();
        if (log.isInfoEnabled())
        {
            log.info("PBKDF2 used {} algorithm", algorithm);
        }
    }

    /**
     * Accepts any name in the key-length map even if this JVM cannot build it; such a name fails
     * later inside encrypt.
     */
    public PBKDF2(String algorithm, int iteration)
    {
        this.algorithm = Objects.requireNonNull(algorithm, "algorithm cannot be null.");
        if (!SUPPORTED_ALGORITHMS_AND_KEY_LENGTHS.containsKey(algorithm))
            throw new IllegalArgumentException("algorithm value [" + algorithm + "] is not supported, supported values are "
                    + SUPPORTED_ALGORITHMS_AND_KEY_LENGTHS.keySet().toString() + ".");

        // The lower bound is 1000; values from 1000 up to Integer.MAX_VALUE pass.
        if (iteration < ITERATION_COUNT_MIN_VALUE)
            throw new IllegalArgumentException("iteration count value [" + iteration + "] must be between [" + ITERATION_COUNT_MIN_VALUE
                    + "," + Integer.MAX_VALUE + "]");
        this.iteration = iteration;

        initMix();
    }

    /**
     * reset a randomly choose algorithm
     */
    public PBKDF2 resetAlgorithm() {
        // Make a randomly choose algorithm
        int size = SUPPORTED_PBKDF2_ALGORITHMS.size();
        // Changes only the algorithm used by later encrypt calls; existing hashes still verify,
        // because authenticate reads the algorithm from the stored string.
        algorithm = SUPPORTED_PBKDF2_ALGORITHMS.get(Numbers.random(size));
        if (log.isInfoEnabled())
        {
            log.info("PBKDF2 reset encyption algorithm to {}", algorithm);
        }
        return this;
    }

    /**
     * @param plain the user raw password
     * @return promised safety hashed password
     */
    public String encrypt(String plain)
    {
        // Null or empty input throws IllegalStateException instead of returning false.
        if (null == plain || 0 >= plain.length()) {throw new IllegalStateException("plain text shouldn't be empty.");}
        try
        {
            // A fresh salt for each call means that hashing the same password twice gives
            // different strings.
            byte[] salt = generateSalt();
            return encryptSecure(salt, plain, algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("Failed to encrypt password", e);
        }
        catch (InvalidKeySpecException e)
        {
            throw new IllegalStateException("Failed to encrypt password", e);
        }

    }

    /**
     * Hashes the raw password again with the algorithm and salt taken from the encrypted credential
     * and compares the result with the encrypted credential.
     */
    public boolean authenticate(String plain, String encrypted)
    {

        if (plain == null || encrypted == null)
        {
            return false;
        }

        // Stays null only if hashing throws, and in that case the catch below returns before it is
        // used.
        String encryptedAttemptedCredential = null;

        try
        {
            /*
             * use the algorithm the stored credential was hashed with
             */
            String algorithm = getAlgorithmFromEncryptedCredential(encrypted);
            // Salt and algorithm are both taken from the stored string, so only the iteration
            // count and the alias map come from this instance.
            String saltBase64 = getSaltFromEncryptedCredential(encrypted);
            byte[] salt = Base64.decodeToBytes(saltBase64);
            // A name not in the key-length map makes encryptSecure unbox a null length and throw;
            // the catch below turns that into false.
            encryptedAttemptedCredential = encryptSecure(salt, plain, algorithm);

        }
        catch (Exception e)
        {
            log.error("Credential check failed", e);
            return false;
        }

        /*
         * We are only interested in the part after the algorithm string
         */

        String encryptedNoAlgorithm = encrypted.substring(encrypted.indexOf(SEPARATOR_END + SEPARATOR_START));
        // Comparison starts at the first "}{" so the name field is skipped; getAlgorithmMix may
        // pick a different alias on rehash, which would change only that field.
        String encryptedAgainNoAlgorithm = encryptedAttemptedCredential.substring(encryptedAttemptedCredential
                .indexOf(SEPARATOR_END + SEPARATOR_START));

        return encryptedNoAlgorithm.equals(encryptedAgainNoAlgorithm);
    }

    /**
     * We are going to determine the algorithm use for this crypted password by looking at the first part of it
     */

    private String getAlgorithmFromEncryptedCredential(String encryptedPassword)
    {
        int beginIndex = encryptedPassword.indexOf(SEPARATOR_START);
        int endIndex = encryptedPassword.indexOf(SEPARATOR_END);

        // Takes the text between the first "{" and the first "}", e.g.
        // "{PBKDF2WithHmacSHA256}{c2FsdA==}..." gives "PBKDF2WithHmacSHA256".
        String mix = encryptedPassword.substring(beginIndex + 1, endIndex);
        String algorithm = mixOfAlgorithmsMap.get(mix);
        // An unknown or blank alias lookup falls back to treating the field as the algorithm name
        // itself.
        return Strings.isNotBlank(algorithm) ? algorithm : mix;
    }

    /**
     * Get the salt used for the specified credential. This will be used in hashing the raw password for comparison
     */
    private String getSaltFromEncryptedCredential(String encryptedPassword)
    {

        // The last "{" opens the salt field; this relies on the digest text after it containing no
        // braces.
        int beginIndex = encryptedPassword.lastIndexOf(SEPARATOR_START);
        int endIndex = encryptedPassword.lastIndexOf(SEPARATOR_END);

        return encryptedPassword.substring(beginIndex + 1, endIndex);
    }

    private String encryptSecure(byte[] salt, String plain, String algorithm) throws NoSuchAlgorithmException,
            InvalidKeySpecException
    {

        log.info("constants={}\t algorithm={}", SUPPORTED_ALGORITHMS_AND_KEY_LENGTHS, algorithm);
        // PBEKeySpec takes its key length in bits, so SHA256 yields a 32-byte derived key.
        int derivedKeyLength = SUPPORTED_ALGORITHMS_AND_KEY_LENGTHS.get(algorithm);
        KeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, iteration, derivedKeyLength);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
        byte[] passwordDigest = secretKeyFactory.generateSecret(spec).getEncoded();

        byte[] passwordDigestBase64 = Base64.encode(passwordDigest);
        String passwordDigestBase64StringUTF8 = Strings.newStringUtf8(passwordDigestBase64);

        byte[] saltBase64 = Base64.encode(salt);
        String saltBase64StringUTF8 = Strings.newStringUtf8(saltBase64);

        // Result layout: "{" name "}" "{" salt "}" digest; authenticate and both extractor methods
        // parse this exact shape.
        return SEPARATOR_START + getAlgorithmMix(algorithm) + SEPARATOR_END + SEPARATOR_START + saltBase64StringUTF8
                + SEPARATOR_END + passwordDigestBase64StringUTF8;
    }

    private byte[] generateSalt() throws NoSuchAlgorithmException
    {
        // A new SHA1PRNG instance is created on each call, and it throws NoSuchAlgorithmException
        // when no provider offers it.
        SecureRandom random = SecureRandom.getInstance(SALT_ALGORITHM);
        byte[] salt = new byte[SALT_BYTE];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Get a mix variable of a given algorithm
     */
    private String getAlgorithmMix(String algorithm)
    {
    	// Stays null only if the name matches none of the five constants, in which case the
    	// algorithm name itself is returned.
    	String[] array = null;
        if (algorithm.equals(PBKDF2_HMAC_SHA1))
        {
            array = mixOfPBKDF2_HMAC_SHA1();
        }
        else if (algorithm.equals(PBKDF2_HMAC_SHA224))
        {
            array = mixOfPBKDF2_HMAC_SHA224();
        }
        else if (algorithm.equals(PBKDF2_HMAC_SHA256))
        {
            array = mixOfPBKDF2_HMAC_SHA256();
        }
        else if (algorithm.equals(PBKDF2_HMAC_SHA384))
        {
            array = mixOfPBKDF2_HMAC_SHA384();
        }
        else if (algorithm.equals(PBKDF2_HMAC_SHA512))
        {
            array = mixOfPBKDF2_HMAC_SHA512();
        }
        
        if (null != array && array.length > 0) {
        	// One alias is picked for each hash, e.g. with {"x","y"} either may appear; a blank
        	// pick falls back to the real name.
        	String mix = array[Numbers.random(array.length)];
        	return Strings.isNotBlank(mix) ? mix : algorithm;
        }
        else return algorithm;
    }

    private void initMix()
    {
        // Gathers every alias from the five methods into one set to detect repeats across
        // algorithms.
        Set<String> mixs = new HashSet<String>();
        int originalNum = 0;
        if (null != mixOfPBKDF2_HMAC_SHA1())
        {
            mixs.addAll(Arrays.asList(mixOfPBKDF2_HMAC_SHA1()));
            originalNum += mixOfPBKDF2_HMAC_SHA1().length;
        }

        if (null != mixOfPBKDF2_HMAC_SHA224())
        {
            mixs.addAll(Arrays.asList(mixOfPBKDF2_HMAC_SHA224()));
            originalNum += mixOfPBKDF2_HMAC_SHA224().length;
        }

        if (null != mixOfPBKDF2_HMAC_SHA256())
        {
            mixs.addAll(Arrays.asList(mixOfPBKDF2_HMAC_SHA256()));
            originalNum += mixOfPBKDF2_HMAC_SHA256().length;
        }

        if (null != mixOfPBKDF2_HMAC_SHA384())
        {
            mixs.addAll(Arrays.asList(mixOfPBKDF2_HMAC_SHA384()));
            originalNum += mixOfPBKDF2_HMAC_SHA384().length;
        }

        if (null != mixOfPBKDF2_HMAC_SHA512())
        {
            mixs.addAll(Arrays.asList(mixOfPBKDF2_HMAC_SHA512()));
            originalNum += mixOfPBKDF2_HMAC_SHA512().length;
        }

        // A repeat shrinks the set: SHA1 {"a","b"} plus SHA256 {"b"} gives a count of 3 but a set
        // of 2, so it throws.
        if ((originalNum > mixs.size()))
        {
            throw new IllegalArgumentException("Mix names of algorithm have dumplacated element.");
        }

        // Each mixOf method is called again here, so an override must return the same names on
        // every call for the map to match what was checked above.
        initMixOfAlgorithm(PBKDF2_HMAC_SHA1, mixOfPBKDF2_HMAC_SHA1());
        initMixOfAlgorithm(PBKDF2_HMAC_SHA224, mixOfPBKDF2_HMAC_SHA224());
        initMixOfAlgorithm(PBKDF2_HMAC_SHA256, mixOfPBKDF2_HMAC_SHA256());
        initMixOfAlgorithm(PBKDF2_HMAC_SHA384, mixOfPBKDF2_HMAC_SHA384());
        initMixOfAlgorithm(PBKDF2_HMAC_SHA512, mixOfPBKDF2_HMAC_SHA512());
    }

    private void initMixOfAlgorithm(String algorithm, String[] mixArray)
    {
        // A null array from an override would throw here, even though the loop above skips null
        // arrays.
        for (String mix : mixArray)
        {
            mixOfAlgorithmsMap.put(mix, algorithm);
        }
    }

    /**
     * check if it is possible to generate a SecretKey using the provided algorithm
     * @return null if is not supported, otherwise returns the algorithm
     */
    static String supportedAlgoritm(String algorithm)
    {
        boolean supported = false;
        try
        {
            // Only whether the factory can be obtained matters; the instance itself is thrown
            // away.
            SecretKeyFactory.getInstance(algorithm);
            supported = true;
        }
        catch (NoSuchAlgorithmException e)
        {
            supported = false;
        }

        // Null signals unsupported, which getSupportedAlgoritms checks before adding a name.
        return supported ? algorithm : null;
    }

    public static void main(String[] args)
    {
        String plain = "123456";
        PBKDF2 encryptor = new PBKDF2();
        String encrypted = encryptor.encrypt(plain);
        System.out.println(encrypted);
        // A second instance can verify the hash because it shares the default iteration count and
        // empty alias lists, even if it picked a different algorithm.
        System.out.println(new PBKDF2().authenticate(plain, encrypted));
    }

}
