/*
 * Declares a marker trait with no members, so mixing it in adds only a type.
 */
package ambience.module

trait NoModPrivilege
