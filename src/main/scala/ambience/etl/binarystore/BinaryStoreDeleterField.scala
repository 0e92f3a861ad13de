/*
 * Deleter whose store is named by the record's storeField value.
 */
package ambience.etl.binarystore

object BinaryStoreDeleterField extends Deleter("BinaryStoreDeleterField", true)
