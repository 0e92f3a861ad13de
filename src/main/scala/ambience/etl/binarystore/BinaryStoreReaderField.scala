/*
 * Reader whose store is named by the record's storeField value.
 */
package ambience.etl.binarystore

object BinaryStoreReaderField extends Reader("BinaryStoreReaderField", true)
