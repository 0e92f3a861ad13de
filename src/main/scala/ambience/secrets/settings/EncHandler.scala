package ambience.secrets.settings

import ambience.secrets.*
import com.alvator.arch.Crypt

/** Handles {{{encrypt/decrypt}}} of [[Vault]] configurations. */
object EncHandler:

  /** Encrypts the secrets in the given [[Vault]]
   *
   *  @param v input Vault to encrypt
   *  @return encrypted Vault
   *  */
  def encrypt(v: Vault): Vault =
    // Only the one secret field of each vault type is encrypted. All other fields are copied
    // unchanged, and NoVault has no secret to encrypt.
    v match
      case NoVault        => NoVault

      case v: HashiVault  => val enc = Crypt.encrypt(v.token)        ; v.copy(token        = enc)
      case v: AzureVault  => val enc = Crypt.encrypt(v.clientSecret) ; v.copy(clientSecret = enc)
      case v: AWSVault    => val enc = Crypt.encrypt(v.secret)       ; v.copy(secret       = enc)

  /** Decrypts the secrets in the given [[Vault]]
   *
   *  @param v encrypted input Vault
   *  @return plain text Vault
   *  */
  def decrypt(v: Vault): Vault =
    v match
      case NoVault        => NoVault

      // Reverses encrypt field by field, so each vault type must name the same secret field in
      // both methods.
      case v: HashiVault  => val clear = Crypt.encPrefixDecrypt(v.token, false)        ; v.copy(token        = clear)
      case v: AzureVault  => val clear = Crypt.encPrefixDecrypt(v.clientSecret, false) ; v.copy(clientSecret = clear)
      case v: AWSVault    => val clear = Crypt.encPrefixDecrypt(v.secret, false)       ; v.copy(secret       = clear)
end EncHandler
