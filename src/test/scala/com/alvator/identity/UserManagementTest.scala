package com.alvator.identity

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UserManagementTest {

  @Test def hashVerifiesOnlyTheRightPassword(): Unit = {
    val password = UserManagement.buildRandomPassword
    val hash     = UserManagement.encrypt("65f1c0ffee0000000000beef", password)
    assertFalse(hash.value.contains(password))
    assertTrue(UserManagement.validate("65f1c0ffee0000000000beef", password, hash))
    // the salt travels in the hash: a caller holding only the user name verifies it too
    assertTrue(UserManagement.validate("ann", password, hash.value))
    assertFalse(UserManagement.validate("65f1c0ffee0000000000beef", password + "x", hash))
    assertFalse(UserManagement.validate("65f1c0ffee0000000000beef", password, HashedString("not-a-hash")))
    // a blank salt gets a random one
    assertNotEquals(UserManagement.encrypt("", password).value, UserManagement.encrypt("", password).value)
  }
}
