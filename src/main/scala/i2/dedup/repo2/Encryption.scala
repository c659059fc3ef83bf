/*
 * Manages password-based encryption for a repository. It gathers an active, an old and extra
 * decrypt passwords from a password file or a system property, decoding any that are
 * sm_client-encoded. Each password plus the salt is hashed with ShaHash, and the hashes are
 * checked against a hash file in the repository to choose an EncryptionState and an
 * EncryptionAlgorithm. The Encryption object keeps this as shared mutable state, so
 * checkPassword(hashPath, salt) must run before the getters and DDL comparisons that read the
 * hashes, the hash file path and decryptMap. Encryption instances turn a password into an
 * IDEA-style key schedule and transform 8-byte blocks in place.
 */
package i2.dedup.repo2

import java.io.PrintWriter
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.crypto.spec.IvParameterSpec
import java.nio.file.{Files, Path, Paths, StandardOpenOption}
import java.util.Arrays
import java.util.Date
import java.text.SimpleDateFormat
import java.nio.channels.FileChannel
import java.nio.ByteBuffer

import i2.dedup.ShaHash
import i2.dedup.util.Logging

import scala.io.Source
import scala.util.control.Breaks
import scala.util.matching.Regex
import sys.process._
import javax.xml.bind.DatatypeConverter

import i2.dedup.SesamIniFile

/**
 * Maps each state to the string code callers report: OK is "100" and the other states run from "0"
 * to "7".
 */
sealed abstract class EncryptionState {
  def method: String = {
    this match {
      case EncryptionState_OK => "100"
      case EncryptionState_Off => "0"
      case EncryptionState_On => "1"
      case EncryptionState_Broken => "2"
      case EncryptionState_WrongPassword => "3"
      case EncryptionState_MissingPassword => "4"
      case EncryptionState_MissingSecreteFile => "5"
      case EncryptionState_ReEncrypt => "6"
      case EncryptionState_WrongCharInPassword => "7"
    }
  }
}

case object EncryptionState_OK extends EncryptionState()
case object EncryptionState_Off extends EncryptionState()
case object EncryptionState_On extends EncryptionState()
case object EncryptionState_Broken extends EncryptionState()
case object EncryptionState_WrongPassword extends EncryptionState()
case object EncryptionState_WrongCharInPassword extends EncryptionState()
case object EncryptionState_MissingPassword extends EncryptionState()
case object EncryptionState_MissingSecreteFile extends EncryptionState()
case object EncryptionState_ReEncrypt extends EncryptionState()

/**
 * toByte gives 0 for plain text and 1 for IDEA, which matches the bit that toString names.
 */
trait EncryptionAlgorithm {
  def toByte: Byte = {
    this match {
      case EncryptionAlgorithmNone => 0
      case EncryptionAlgorithmIDEA => 1
    }
  }
  override def toString(): String = {
    this match {
      case EncryptionAlgorithmNone => "Plain text (0 bit set)"
      case EncryptionAlgorithmIDEA => "International Data Encryption Algorithm (1 bit set)"
    }
  }
}

case object EncryptionAlgorithmNone extends EncryptionAlgorithm
case object EncryptionAlgorithmIDEA extends EncryptionAlgorithm

object Encryption extends Logging {
  /**
   * Each of these properties is null when unset, and the initializer of bGotPasswd checks for that
   * before use.
   */
  val pathPassFile = System.getProperty("config.passwdfile")
  val passString = System.getProperty("config.password")
  val uuidString = System.getProperty("config.uuid")
  val sesamBinPath: String = SesamIniFile.getRoot("SM_BIN_SESAM")
  /**
   * Stays empty until checkPassword(hashPath, ...) stores the hash file path;
   * compareWithActiveHash reads it later.
   */
  var pathHashFile = ""
  /**
   * Appended to every password before hashing, so the same password gives a different hash under a
   * different salt. checkPassword replaces it only when it is given a non-empty salt.
   */
  var salt = "SALT_PLACEHOLDER"
  /**
   * Lowercase hex from toHex. hash1HexNew and hash1HexOld come from the new and old passwords, and
   * hash2Hex is the first line of the repository hash file. An empty value means there is none.
   */
  var hash1HexNew, hash1HexOld, hash2Hex = ""
  /**
   * Keyed by the first 14 hex characters of a support password's hash, or by "" for "none".
   * checkPassword fills it; getDecryptorOld(hash) and compareWithHashs look it up.
   */
  var decryptMap = Map.empty[String, Encryption]
  var encryptionState = EncryptionState_OK
  var sEncodingStatus = ""
  var bPasswordInFile = true
  /**
   * With config.passwdfile set, this is true only if that file exists. Otherwise it needs a
   * non-blank config.password and an sm_client or sm_client.exe placed right after the
   * SM_BIN_SESAM path (joined with no separator). That case also clears bPasswordInFile, so
   * getPasswords reads the property instead of a file.
   */
  var bGotPasswd: Boolean =
    if (pathPassFile != null) Files.exists(Paths.get(pathPassFile))
    else if (passString != null && !passString.trim.isEmpty &&
      sesamBinPath != null &&
      ((Files.exists(Paths.get(sesamBinPath + "sm_client.exe"))) ||
        (Files.exists(Paths.get(sesamBinPath + "sm_client"))))) {
      bPasswordInFile = false
      true
    } else false
  var bGotSecretFile = false
  var bWrongPassword = false
  var bWrongPasswordChar = false
  /**
   * None until checkPassword runs. It becomes Some(true) when a distinct old password is supplied
   * and Some(false) when the old password equals the new one.
   */
  var bPasswordChange: Option[Boolean] = None

  /**
   * Set by cryptCheck and by the wrong-password branch of checkPassword; getCryptAlgo reports it.
   */
  var encryptionAlgorithm: EncryptionAlgorithm = EncryptionAlgorithmNone

  /**
   * Returns the file's first line without its line terminator, or "" when the file is absent. The
   * line is not trimmed, so stray spaces make hash comparisons fail.
   */
  def getHash(hashPath: Path): String = {
    var hash2 = ""
    if (Files.exists(hashPath)) {
      val hexFile = Source.fromFile(hashPath.toString)
      hash2 = hexFile.getLines().take(1).mkString
      hexFile.close()
    }
    hash2
  }

  /**
   * Emits two lowercase hex digits per byte, high nibble first. Byte -1 becomes 255 and gives
   * "ff"; byte 10 gives "0a".
   */
  def toHex(bytes: Array[Byte]): String = {
    val buffer = new StringBuilder(bytes.length * 2)

    for (i <- 0 until bytes.length) {
      val b = bytes(i)
      val bi: Int = if (b < 0) b + 256 else b.toInt
      buffer append toHex((bi >>> 4).toByte)
      buffer append toHex((bi & 0x0f).toByte)
    }
    buffer.toString
  }

  /**
   * Converts a nibble 0..15 to one hex digit: 9 gives '9' and 11 gives 'b'.
   */
  private def toHex(b: Byte): Char = {
    require(b >= 0 && b <= 15, "Byte " + b + " was not between 0 and 15")
    if (b < 10) ('0'.toByte + b).toChar else ('a'.toByte + (b - 10)).toChar
  }

  /**
   * Returns "" only when both arguments are blank. Only "{s-1}" is supported: it runs
   * "<bin>/sm_client Crypt -s <uuid> <text>" with quotes stripped from the bin path. The !! call
   * throws on a non-zero exit, and blank output raises an exception too. Any other prefix throws.
   */
  def smClientDecrypt(text: String, algo: String): String = {
    if (text.trim.isEmpty && algo.trim.isEmpty) ""
    else {
      algo match {
        case "{s-1}" => {
          var cmd: String = sesamBinPath.replace("\"", "") + "/sm_client"
          cmd += " Crypt -s " + uuidString + " " + text
          val result = cmd.!!
          if (result.trim.isEmpty) throw new Exception("Password could not be empty string")
          else result.trim
        }
        case x => throw new Exception(s"Unsupported encryption algorithm found $x")
      }
    }
  }

  /**
   * Expects hex input: the first 16 hex characters are an 8-byte IV (the Blowfish block size) and
   * the rest is ciphertext, whose length must be a multiple of 8 bytes because NoPadding is used.
   * The key is the 20-byte SHA-1 of the uuid in UTF-8. Zero bytes are removed from the plaintext
   * before it is decoded as UTF-8.
   */
  def decrypt(text: String): String = {
    if (text.isEmpty) ""
    else {
      var cipher: Cipher = Cipher.getInstance("Blowfish/CBC/NoPadding")
      var sha1: MessageDigest = MessageDigest.getInstance("SHA-1");
      sha1.update(uuidString.getBytes("utf-8"))
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha1.digest(), "Blowfish"),
        new IvParameterSpec(DatatypeConverter.parseHexBinary(text.take(16)), 0, cipher.getBlockSize))
      sha1.reset()
      new String(cipher.doFinal(DatatypeConverter.parseHexBinary(text.drop(16))).filterNot(x => x == 0), "utf-8")
    }
  }

  /**
   * Returns (found, new, old, support list, change flag). The fields are new;old;extra... either
   * on one line separated by semicolons, or one per line in the file. For example, "a;b;c;d" gives
   * new "a", old "b", support [c, d] and Some(true).
   */
  def getPasswords(): (Boolean, String, String, List[String], Option[Boolean]) = {
    var passwordNew = ""
    var passwordOld = ""
    var passwordOldSupport: List[String] = List.empty
    var passwordOldSupportTmp: List[String] = List.empty
    var bPasswordChange: Option[Boolean] = None
    val algoPattern = new Regex("\\{s-[0-9]+\\}")
    var gotPassword =
      // This file branch runs only when the password came from config.passwdfile and that file
      // still exists.
      if (bGotPasswd && bPasswordInFile && (pathPassFile != null) && Files.exists(Paths.get(pathPassFile))) {
        val source = Source.fromFile(pathPassFile)
        val fileLines = source.getLines.toList
        source.close()
        // Only the first line is trimmed. If it contains a semicolon, the other lines of the file
        // are ignored.
        if ((fileLines.size >= 1) && fileLines.nonEmpty && !fileLines.head.trim.isEmpty) {
          passwordNew = fileLines.head.trim
        }
        if (passwordNew.contains(";")) {
          val passStrings: Array[String] = passwordNew.split(";")
          if ((passStrings.size > 0) && !passStrings(0).trim.isEmpty) {
            passwordNew = passStrings(0).trim
          }
          if ((passStrings.size > 1) && !passStrings(1).trim.isEmpty) {
            passwordOld = passStrings(1).trim
            bPasswordChange = Some(true)
          }
          // Extra entries are kept untrimmed and are prepended, so they end up reversed. The later
          // loop prepends again, which restores the original order.
          if (passStrings.size > 2)
            for ( i <- 2 until passStrings.size) {
              passwordOldSupportTmp = passStrings(i) :: passwordOldSupportTmp
            }
        } else {
          // The multi-line form takes line two as the old password and every later line as a
          // support password.
          if ((fileLines.size > 1) && fileLines(1).nonEmpty && !fileLines(1).trim.isEmpty) {
            passwordOld = fileLines(1).trim
            bPasswordChange = Some(true)
          }
          if (fileLines.size > 2)
            for ( i <- 2 until fileLines.size) {
              passwordOldSupportTmp = fileLines(i) :: passwordOldSupportTmp
            }
        }
        true
      } else if (bGotPasswd && !bPasswordInFile && !passString.trim.isEmpty) {
        val passStrings: Array[String] = passString.split(";")
        if ((passStrings.size > 0) && !passStrings(0).trim.isEmpty) {
          passwordNew = passStrings(0).trim
        }
        if ((passStrings.size > 1) && !passStrings(1).trim.isEmpty) {
          passwordOld = passStrings(1).trim
          bPasswordChange = Some(true)
        }
        if (passStrings.size > 2)
          for ( i <- 2 until passStrings.size) {
            passwordOldSupportTmp = passStrings(i) :: passwordOldSupportTmp
          }
        true
      } else false

    // An entry whose value starts with a {s-N} prefix is decoded through smClientDecrypt. replace
    // removes every occurrence of that prefix, not only the leading one.
    if (gotPassword) {
      val passwordNewAlgo = algoPattern.findFirstIn(passwordNew).getOrElse("")
      if (!passwordNewAlgo.isEmpty && passwordNew.startsWith(passwordNewAlgo)) {
        passwordNew = smClientDecrypt(passwordNew.replace(passwordNewAlgo, "").trim, passwordNewAlgo)
      }
      val passwordOldAlgo = algoPattern.findFirstIn(passwordOld).getOrElse("")
      if (!passwordOldAlgo.isEmpty && passwordOld.startsWith(passwordOldAlgo)) {
        passwordOld = smClientDecrypt(passwordOld.replace(passwordOldAlgo, "").trim, passwordOldAlgo)
      }
      for (i <- 0 until passwordOldSupportTmp.size){
        val passwordOldAlgo = algoPattern.findFirstIn(passwordOldSupportTmp(i)).getOrElse("")
        if (!passwordOldAlgo.isEmpty && passwordOldSupportTmp(i).startsWith(passwordOldAlgo)) {
          val passOldSupport = smClientDecrypt(passwordOldSupportTmp(i).replace(passwordOldAlgo, "").trim, passwordOldAlgo)
          // A decoded support entry is skipped if it is already listed or equals the new or old
          // password. Plain entries are added as they are, and distinct removes repeats at return.
          if (!passwordOldSupport.contains(passOldSupport) && (passOldSupport.compare(passwordNew) != 0) && (passOldSupport.compare(passwordOld) != 0))
            passwordOldSupport = passOldSupport :: passwordOldSupport
        } else {
          passwordOldSupport = passwordOldSupportTmp(i) :: passwordOldSupport
        }
      }
      // Compared before "none" is mapped to "", so "none;none" yields Some(false).
      if (passwordNew == passwordOld) {
        bPasswordChange = Some(false)
      };
      // When both passwords are empty, the result reports no password, and checkPassword takes its
      // no-password branch.
      if (passwordNew.isEmpty && passwordOld.isEmpty) {
        gotPassword  = false
      }
      // "none" means no encryption for that slot. It is mapped after the emptiness check, so
      // "none" alone still counts as a password found, with an empty new password.
      if (passwordNew.equalsIgnoreCase("none")) {
        passwordNew = ""
      }
      if (passwordOld.equalsIgnoreCase("none")) {
        passwordOld = ""
      }
    }
    (gotPassword, passwordNew, passwordOld, passwordOldSupport.distinct, bPasswordChange)
  }

  /**
   * Re-compares the cached hashes. It returns true whenever there is no password or no hash file.
   */
  def checkPassword(): Boolean ={
    if (bGotPasswd && bGotSecretFile){
      if (! Arrays.equals(hash1HexNew.getBytes, hash2Hex.getBytes())) {
        logger.error("Error! Wrong password specified: hash1 = " + hash1HexNew + " repoHash = " + hash2Hex)
        false
      }
      else {
        true
      }
    } else true
  }

  /**
   * Reconciles the supplied passwords with the hash file at hashPath and fills the shared hash
   * fields and decryptMap. It returns the resulting state, and may create, delete or append files
   * beside hashPath.
   */
  def checkPassword(hashPath: Path, newSalt: String): EncryptionState = {

    pathHashFile = hashPath.toString
    logger.info("Check password: password hash file {}", pathHashFile)
    if (!newSalt.isEmpty) salt = newSalt

    // Any exception while reading or decoding passwords, including an sm_client failure, ends the
    // check with WrongPassword and sets sEncodingStatus.
    var (gotPassword1, passwordNew1, passwordOld1, passwordOldSupport1, bPasswordChangeTmp1) =
      try {
        getPasswords()
      } catch {
        case e: Throwable =>
          sEncodingStatus = "Get password error: " + e.getMessage
          logger.error(sEncodingStatus + " ", e)
          return EncryptionState_WrongPassword
      }
    bPasswordChange = bPasswordChangeTmp1

    if (gotPassword1) {
      // An old password equal to the new one is dropped, so no re-encryption is started.
      if (passwordNew1.equals(passwordOld1)) {
        passwordOld1 = ""
        bPasswordChange = Some(false)
      }
      // These character checks run before any Encryption is built, because generateInternalKey
      // throws on characters outside '!'..'~'.
      if (!passwordCharCheck(passwordNew1)) {
        sEncodingStatus = "Active password check failed"
        logger.error("Encryption status: " + sEncodingStatus)
        return EncryptionState_WrongCharInPassword
      }
      if (!passwordCharCheck(passwordOld1)) {
        sEncodingStatus = "Decrypt password check failed"
        logger.error("Encryption status: " + sEncodingStatus)
        return EncryptionState_WrongCharInPassword
      }
      for (i <- 0 until passwordOldSupport1.size) {
        if (!passwordCharCheck(passwordOldSupport1(i))) {
          sEncodingStatus = "Decrypt support password check failed"
          logger.error("Encryption status: " + sEncodingStatus)
          return EncryptionState_WrongCharInPassword
        }
        if (!passwordOldSupport1(i).isEmpty) {
          if (passwordOldSupport1(i).equalsIgnoreCase("none")) {
            if (!decryptMap.contains(""))
              decryptMap += ("" -> new Encryption("", false));
          } else {
            // 14 hex characters are 7 bytes, the same width getCryptHash returns. An existing key
            // keeps its first decryptor.
            val hashTmp = toHex(ShaHash((passwordOldSupport1(i) + salt).getBytes()).value)
            if (!decryptMap.contains(hashTmp.take(14)))
              decryptMap += (hashTmp.take(14) -> new Encryption(passwordOldSupport1(i), false));
          }
        }
      }

      // An empty password yields an empty hash, which means encryption is off for that slot.
      hash1HexNew = if (passwordNew1.isEmpty) "" else toHex(ShaHash((passwordNew1 + salt).getBytes).value)
      hash1HexOld = if (passwordOld1.isEmpty) "" else toHex(ShaHash((passwordOld1 + salt).getBytes).value)

      if (Files.exists(hashPath)) {
        hash2Hex = getHash(hashPath)
        bGotSecretFile = true
      }

      // On a password change, a line "<timestamp>: <old hash or [empty]> -> <new hash or [empty]>"
      // is appended to hashPath plus ".backup", creating that file if needed.
      if (bPasswordChange.isDefined && bPasswordChange.get) {
        val sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val now = new Date()
        val line = "%s: %s -> %s\n".format(sdfDate.format(now), if (hash1HexOld.isEmpty) "[empty]" else hash1HexOld, if (hash1HexNew.isEmpty) "[empty]" else hash1HexNew)
        Files.write(Paths.get(hashPath.toString + ".backup"), line.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        // The hash file is deleted only when it holds the old password's hash. The block below
        // then writes the new hash in its place.
        if (Arrays.equals(hash1HexOld.getBytes, hash2Hex.getBytes) && Files.exists(hashPath)) {
          Files.delete(hashPath)
          bGotSecretFile = false
          hash2Hex = ""
          logger.info("Possible re-encryption: Hash password file deleted")
        } else {
          logger.info("Possible re-encryption: Hash password file delete skipped")
        }
      }

      // Reached on first use or after that deletion. With an empty new hash, no file is written
      // and the state falls to cryptCheck as no secret file.
      if (!Files.exists(hashPath)) {
        if (!hash1HexNew.isEmpty){
          new PrintWriter(hashPath.toString) {
            write(hash1HexNew)
            close()
          };
          hash2Hex = getHash(hashPath)

          if (bPasswordChange.isDefined && bPasswordChange.get) {
            sEncodingStatus = "New password found. Possible re-encryption request"
            logger.info("New password found. Possible re-encryption request.")
          } else {
            sEncodingStatus = "First start with encryption"
            logger.info("First start with encryption. Create hashFile in repository.")
          }

          bGotSecretFile = true
        } else bGotSecretFile = false
      }

      // A stored hash that differs from the new password's hash gives WrongPassword and switches
      // the algorithm to none.
      if (! Arrays.equals(hash1HexNew.getBytes, hash2Hex.getBytes)) {
        bWrongPassword = true;
        sEncodingStatus = "Wrong password specified. Got password hash " + hash1HexNew.take(10) + " but expected " + hash2Hex.take(10)
        logger.error("Encryption status: " + sEncodingStatus)
        encryptionAlgorithm = EncryptionAlgorithmNone
        EncryptionState_WrongPassword
      }else{
        cryptCheck(hash1HexNew)
      }
    }else{
      // With no usable password, bGotPasswd is cleared, so the log always reports the password as
      // not set. Whether the hash file exists then decides the state in cryptCheck.
      bGotPasswd = false
      bGotSecretFile = Files.exists(hashPath)
      logger.info("Encryption status: password " + (if (bGotPasswd) "SET" else "NOT SET") + " (from " + (if (bGotPasswd) (if (bPasswordInFile) "FILE" else "ENCRYPT string") else "-") + ") " + "secret file " + (if (bGotSecretFile) "EXIST" else "NOT EXIST"))
      cryptCheck(hash1HexNew)
    }
  }

 /**
  * An empty password passes. Any character outside '!'..'~' (0x21..0x7E) fails, and the status
  * names the 1-based position of the last such character: "ab c" reports position 3.
  */
 def passwordCharCheck(passwd: String): Boolean = {
   var bReturn = true
   val password = passwd
   if (!password.isEmpty){
     var passwordCheckRes = -1
     val minChar = '!'
     val maxChar = '~'
     for (p <- 0 until password.length){
       val c = password.charAt(p)
       if ((c < minChar) || (c > maxChar)){
         passwordCheckRes = p
       }
     }
     if (passwordCheckRes != -1){
       sEncodingStatus = "Wrong character detected at " + (passwordCheckRes + 1)
       logger.error("Encryption status: " + sEncodingStatus)
       bReturn = false
     }
   }
   bReturn
 }

  // If password and hash file are both present or both absent, the result is OK, with IDEA or
  // none. A mismatch gives ReEncrypt when the password changed (the algorithm depends on whether
  // the argument is empty). Otherwise it gives MissingPassword or MissingSecreteFile, with the
  // algorithm set to none.
  def cryptCheck(passwordNew: String): EncryptionState = {
    if (bGotPasswd && bGotSecretFile){
      encryptionAlgorithm = EncryptionAlgorithmIDEA
      logger.info("Encryption status: Encryption is ON")
      EncryptionState_OK
    }else if (! bGotPasswd && ! bGotSecretFile) {
      encryptionAlgorithm = EncryptionAlgorithmNone
      logger.info("Encryption status: Encryption is OFF")
      EncryptionState_OK
    }else {
      sEncodingStatus = "Encryption could be broken [passwdfile " + (if (bGotPasswd) "SET" else "NOT SET") + " secret file " + (if (bGotSecretFile) "EXIST" else "NOT EXIST") + "]"
      logger.error("Encryption status: " + sEncodingStatus)

      if (bPasswordChange.isDefined && bPasswordChange.get) {
        if (passwordNew.isEmpty) {
          encryptionAlgorithm = EncryptionAlgorithmNone
          logger.info("Encryption status: Encryption is OFF")
        }else{
          encryptionAlgorithm = EncryptionAlgorithmIDEA
          logger.info("Encryption status: Encryption is ON")
        }
        EncryptionState_ReEncrypt
      }else{
        if (!bGotPasswd) {
          encryptionAlgorithm = EncryptionAlgorithmNone
          EncryptionState_MissingPassword
        }else {
          encryptionAlgorithm = EncryptionAlgorithmNone
          EncryptionState_MissingSecreteFile
        }
      }
    }
  }

  def getCryptAlgo: String = encryptionAlgorithm.toString

  // Calls getPasswords again, so the source is re-read and sm_client may run again. The key used
  // is the current new password.
  def getEncryptor(): Option[Encryption] = if (hash1HexNew.isEmpty) None else Some(new Encryption(getPasswords()._2, true))

  def getDecryptor(): Option[Encryption] = if (hash1HexNew.isEmpty) None else Some(new Encryption(getPasswords()._2, false))

  // Gives the first 7 bytes of the new hash, the same width as the 14-character decryptMap keys.
  def getCryptHash(): Option[Array[Byte]] = if (getCryptHashFull().isDefined) Some(getCryptHashFull().get.take(7)) else getCryptHashFull()

  def getCryptHashFull(): Option[Array[Byte]] = if (!hash1HexNew.isEmpty) Some(DatatypeConverter.parseHexBinary(hash1HexNew)) else None

  def getDecryptorOld(): Option[Encryption] = if (hash1HexOld.isEmpty) None else Some(new Encryption(getPasswords()._3, false))

  // Looks up the decryptor stored under a 14-character hash prefix, or returns None for an unknown
  // prefix.
  def getDecryptorOld(hash: String): Option[Encryption] = if (decryptMap.contains(hash)) decryptMap.get(hash) else None

  def getCryptHashOld(): Option[Array[Byte]] = if (getCryptHashOldFull().isDefined) Some(getCryptHashOldFull().get.take(7)) else getCryptHashOldFull()

  def getCryptHashOldFull(): Option[Array[Byte]] = if (!hash1HexOld.isEmpty) Some(DatatypeConverter.parseHexBinary(hash1HexOld)) else None

  // Parses each pair of hex digits into one char with that code, so "4142" gives "AB". It needs an
  // even length.
  def getHexFromBytes(rawStr: String): String = {
    val lenStr = rawStr.length
    var resStr = ""
    for (i <-0 until lenStr by 2){
      val b: Int = (Character.digit(rawStr.charAt(i), 16) << 4) + Character.digit(rawStr.charAt(i+1), 16)
      resStr += b.asInstanceOf[Char]
    }
    resStr
  }

  // Reads the stored password hash field that ends at Constants.HDR_SIZE. Each byte becomes one
  // char of the same code, so the field compares as text against hex hash strings. A field of all
  // zero bytes gives "".
  def getPasswordHashFromDDL(ddlPath: Path): String = {
    val channel = FileChannel.open(ddlPath, StandardOpenOption.READ)
    val pswdHash = new Array[Byte](Constants.PSWD_HASH_SIZE)
    val bufHash = ByteBuffer.wrap(pswdHash)
    try {
      channel.read(bufHash, Constants.HDR_SIZE - Constants.PSWD_HASH_SIZE)
    } finally {
      channel.close()
    }

    val pswdHashStr = pswdHash.map(x => "%02X".format(x)).mkString
    val pswdHashStrDup = pswdHashStr.replaceAll("0","")
    val pswdHashHexStr = if (pswdHashStrDup.isEmpty) "" else getHexFromBytes(pswdHashStr)
    pswdHashHexStr
  }

  // Reads the two bytes just before the hash field as major.minor, each from 0 to 255: bytes 0x01
  // and 0x0A give "1.10".
  def getDDLVersion(ddlPath: Path) = {
    val channel = FileChannel.open(ddlPath, StandardOpenOption.READ)
    val ddlVersion = new Array[Byte](2);
    val bufHash = ByteBuffer.wrap(ddlVersion)
    try {
      channel.read(bufHash, Constants.HDR_SIZE - Constants.PSWD_HASH_SIZE - 2)
    } finally {
      channel.close()
    }
    Integer.parseInt("%02X" format bufHash.get(0), 16).toString + "." + Integer.parseInt("%02X" format bufHash.get(1), 16).toString
  }

  // An empty DDL hash with no hash file matches. If only one of the two is present, the result is
  // false. Otherwise the DDL hash must equal hash2Hex, which depends on pathHashFile and hash2Hex
  // set by checkPassword.
  def compareWithActiveHash(pwdHash: String): Boolean = {
    val isPassEmpty = pwdHash.isEmpty
    val isPassFileExist = Files.exists(Paths.get(pathHashFile))
    if (isPassEmpty && !isPassFileExist) true
    else if (!isPassEmpty &&  !isPassFileExist) {
      logger.debug("Password hash in DDL set but password file not found")
      false
    } else if (isPassEmpty && isPassFileExist) {
      logger.debug("Hash file exists, but DDL has empty password hash")
      false
    } else {
      if (!Arrays.equals(pwdHash.getBytes, hash2Hex.getBytes())) {
        logger.debug("Hash [" + pwdHash + "] different then active hash [" + hash2Hex + "]")
        false
      } else{
        true
      }
    }
  }

  def compareWithActiveHash(ddlPath: Path): Boolean = {
    if (ddlPath == null) return false
    compareWithActiveHash(getPasswordHashFromDDL(ddlPath))
  }

  // Compares the given hash with the DDL field exactly, including case.
  def compareWithHash(ddlPath: Path, pwdHash: String): Boolean = {
    if (ddlPath == null) return false
    val pwdHashDDL = getPasswordHashFromDDL(ddlPath)
    if (! Arrays.equals(pwdHash.getBytes, pwdHashDDL.getBytes())) {
      logger.debug("DDL hash [" + pwdHashDDL + "] different then entered [" + pwdHash + "]")
      false
    } else {
      true
    }
  }

  // True when the DDL hash equals the old password's hash, or when its first 14 characters key a
  // support decryptor in decryptMap.
  def compareWithHashs(ddlPath: Path): Boolean = {
    if (ddlPath == null) return false
    val pwdHashDDL = getPasswordHashFromDDL(ddlPath)
    if (hash1HexOld == pwdHashDDL) true else decryptMap.contains(pwdHashDDL.take(14))
  }

  // Treats the header as written when either of the first two bytes is non-zero.
  def isDdlHeaderWritten(ddlPath: Path): Boolean = {
    val channel = FileChannel.open(ddlPath, StandardOpenOption.READ)
    val firstBytes = new Array[Byte](2)
    val buf = ByteBuffer.wrap(firstBytes)
    try {
      channel.read(buf, 0)
    } finally {
      channel.close()
    }
    val firstBytesStr = firstBytes.map(x => "%02X".format(x)).mkString
    val firstBytesStrDup = firstBytesStr.replaceAll("0","")
    return !firstBytesStrDup.isEmpty
  }
}

/**
 * Holds a 52-word subkey schedule built once from key. encrypt chooses the forward schedule or the
 * inverted one used for decryption.
 */
class Encryption(key: String, val encrypt: Boolean) extends Logging {

  /**
   * 8 rounds of 6 subkeys, plus 4 for the output step, give the 52 subkeys.
   */
  private val rounds = 8
  private val internalKey = initKey(key, encrypt)

  /**
   * count acts as an end position, not a length: blocks start at offset and continue while a full
   * block fits before count. With offset 0 and count 20, bytes 0..15 are transformed and 16..19
   * are left as they are. An empty key makes this a no-op.
   */
  def crypt(data: Array[Byte], offset: Int, count: Int): Unit = {
    require(data.length >= count, s"data.length=${data.length} is less then count=$count")
    var pos = offset
    while ( (pos <= count - 8) && !key.isEmpty) {
      crypt8(data, pos)
      pos += 8
    }
  }

  /**
   * Transforms every full 8-byte block in place. A tail shorter than 8 bytes and any data under an
   * empty key are left unchanged.
   */
  def crypt(data: Array[Byte]): Unit = {
    var pos = 0
    while ( (pos <= data.length - 8) && !key.isEmpty) {
      crypt8(data, pos)
      pos += 8
    }
  }

  /**
   * Decryption uses the same block function with the inverted schedule, so crypt8 serves both
   * directions.
   */
  private def initKey(key: String, encrypt: Boolean) = {
    val tempKey = expandInternalKey(generateInternalKey(key))

    if (encrypt) tempKey
    else invertKey(tempKey)
  }

  /**
   * Reads the block as four big-endian 16-bit words and applies 8 rounds, each using six subkeys
   * in order. An output transform uses the last four subkeys, and the result is written back to
   * the same 8 bytes.
   */
  private def crypt8(data: Array[Byte], dataPos: Int): Unit = {
    var x0 = ((data(dataPos + 0) & 0xFF) << 8) | (data(dataPos + 1) & 0xFF)
    var x1 = ((data(dataPos + 2) & 0xFF) << 8) | (data(dataPos + 3) & 0xFF)
    var x2 = ((data(dataPos + 4) & 0xFF) << 8) | (data(dataPos + 5) & 0xFF)
    var x3 = ((data(dataPos + 6) & 0xFF) << 8) | (data(dataPos + 7) & 0xFF)

    var p = 0
    for (round <- 0 until rounds) {
      val y0 = mul(x0, internalKey(p))
      p += 1
      val y1 = add(x1, internalKey(p))
      p += 1
      val y2 = add(x2, internalKey(p))
      p += 1
      val y3 = mul(x3, internalKey(p))
      p += 1

      // Both halves feed a mixing step keyed by two subkeys, and z2 and z3 are folded back into
      // all four words.
      val z0 = mul(y0 ^ y2, internalKey(p))
      p += 1
      val z1 = add(y1 ^ y3, z0)
      val z2 = mul(z1, internalKey(p))
      p += 1
      val z3 = add(z0, z2)

      // The middle words come out swapped (x1 takes y2, x2 takes y1).
      x0 = (y0 ^ z2)
      x1 = (y2 ^ z2)
      x2 = (y1 ^ z3)
      x3 = (y3 ^ z3)
    }

    // The output step reads x2 before x1 to undo the swap from the last round.
    val r0 = mul(x0, internalKey(p))
    p += 1
    val r1 = add(x2, internalKey(p))
    p += 1
    val r2 = add(x1, internalKey(p))
    p += 1
    val r3 = mul(x3, internalKey(p))
    p += 1

    data(dataPos + 0) = (r0 >> 8).toByte // rather r0 / 256
    data(dataPos + 1) = (r0).toByte // rather r0 % 256
    data(dataPos + 2) = (r1 >> 8).toByte // rather r1 / 256
    data(dataPos + 3) = (r1).toByte // rather r1 % 256
    data(dataPos + 4) = (r2 >> 8).toByte // rather r2 / 256
    data(dataPos + 5) = (r2).toByte // rather r2 % 256
    data(dataPos + 6) = (r3 >> 8).toByte // rather r3 / 256
    data(dataPos + 7) = (r3).toByte // rather r3 % 256
  }

  /**
   * Adds modulo 65536.
   */
  private def add(a: Int, b: Int): Int = (a + b) & 0xFFFF

  /**
   * Additive inverse modulo 65536, so 1 maps to 0xFFFF and 0 stays 0.
   */
  private def addInv(a: Int) = (0x10000 - a) & 0xFFFF

  /**
   * Multiplies modulo 65537, with 0 standing for 65536. For example, 256 times 256 is 65536, which
   * stays 65536 and is stored as 0. A zero product means an operand was 0, so (1 - a - b) covers
   * it: a=0, b=2 gives 65535, equal to 65536*2 mod 65537.
   */
  private def mul(a: Int, b: Int): Int = {
    val r = a.toLong * b.toLong
    if (r != 0) {
      (r % 0x10001).toInt & 0xFFFF // rather 'r mod 0x10001' since r >= 0
    }
    else (1 - a - b) & 0xFFFF
  }

  /**
   * Inverse modulo 65537. For a=2: t1 becomes 32768 and y becomes 1, so it returns 32769, and
   * 2*32769 = 65538 = 1 mod 65537.
   */
  private def mulInv(a: Int): Int = {
    if (a <= 1) return a; // 0 and 1 are self inverse

    var x = a
    var y = 0x10001
    var t0 = 1
    var t1 = 0
    var retval = 0

    // extended Euclidean algorithm modulo 0x10001
    val loop = new Breaks
    loop.breakable {
      while (true) {
        t1 += y / x * t0
        y = y % x
        if (y == 1) {
          retval = 0x10001 - t1
          loop.break()
        }

        t0 += x / y * t1
        x = x % y
        if (x == 1) {
          retval = t0
          loop.break()
        }
      }
    }

    retval
  }

  /**
   * Builds the decryption schedule: the forward subkeys in reverse round order, with
   * multiplicative and additive inverses. The first four forward keys become the final output keys
   * at positions 48..51.
   */
  private def invertKey(key: Array[Int]): Array[Int] = {
    val invKey = new Array[Int](key.length)
    var p = 0
    var i = rounds*6

    invKey(i + 0) = mulInv(key(p))
    p += 1
    invKey(i + 1) = addInv(key(p))
    p += 1
    invKey(i + 2) = addInv(key(p))
    p += 1
    invKey(i + 3) = mulInv(key(p))
    p += 1

    // For every round except the first, the two additive keys are stored swapped (m=2, n=1) to
    // match the swap in crypt8. Round 0 keeps them in place.
    for (r <- (rounds - 1) to 0 by -1) {
      i  = r * 6
      val m = if (r > 0) 2 else 1
      val n = if (r > 0) 1 else 2

      invKey(i + 4) = key(p)
      p += 1
      invKey(i + 5) = key(p)
      p += 1

      invKey(i + 0) = mulInv(key(p))
      p += 1
      invKey(i + m) = addInv(key(p))
      p += 1
      invKey(i + n) = addInv(key(p))
      p += 1
      invKey(i + 3) = mulInv(key(p))
      p += 1
    }

    invKey
  }

  /**
   * The first 8 subkeys are the 16 raw bytes read as big-endian words. Each later subkey is a
   * 16-bit slice of the key rotated left 25 bits, taken from two earlier words.
   */
  private def expandInternalKey(rawKey: Array[Byte]): Array[Int] = {
    if (rawKey.length != 16) throw new IllegalArgumentException()

    val key = new Array[Int](rounds*6 + 4)

    for (i <- 0 until rawKey.length / 2) {
      key(i) = ((rawKey(2*i) & 0xFF) << 8) | (rawKey(2*i+1) & 0xFF)
    }

    // Example: at i=8, arg1=1 and arg2=2, so key(8) joins the low 7 bits of key(1) with the high 9
    // bits of key(2). At i=14, arg2 wraps back to 0.
    for (i <- rawKey.length / 2 until key.length) {
      val arg1 = if ((i + 1) % 8 != 0)
        i - 7
      else
        i - 15

      val arg2 = if ((i + 2) % 8 < 2)
        i - 14
      else
        i - 6

      key(i) = ((key(arg1) << 9) | (key(arg2) >> 7)) & 0xFFFF
    }

    key
  }

  /**
   * Reads the password as a base-94 number held in eight 16-bit words, most significant first, and
   * writes it as 16 big-endian bytes. "#$" gives 2*94+3 = 191, so only byte 15 is non-zero,
   * holding 0xBF. Digits beyond 128 bits are dropped.
   */
  private def generateInternalKey(password: String): Array[Byte] = {
    // idea is to implement base 94 number system
    // where the available digits are the printable ascii characters
    // from 0x21 to 0x7E (including both border chars)
    val minChar = '!'
    val maxChar = '~'
    val nofChar = (maxChar - minChar + 1)

    val a = new Array[Int](8)
    for (p <- 0 until password.length) {

      // if a not supported character occurs we throw an exception
      val c = password.charAt(p)
      if (c < minChar || c > maxChar) throw new IllegalArgumentException("Wrong character in password")

      // Multiplies the accumulated number by 94 and adds this digit, carrying 16 bits at a time
      // from the last word toward the first.
      var value = c - minChar
      for (k <- a.length - 1 to 0 by -1) {
        value += a(k) * nofChar
        a(k) = value & 0xFFFF
        value = value >> 16
      }
    }

    val key = new Array[Byte](16)
    if (!password.isEmpty) {
      for (i <- 0 until 8){
        key(i*2 + 0) = (a(i) >> 8).toByte
        key(i*2 + 1) = (a(i)).toByte
      }
    }

    key
  }
}
