/*
 * Writer whose store is named by the record's storeField value.
 */
package ambience.etl.binarystore

object BinaryStoreWriterField extends Writer("BinaryStoreWriterField", true)
