package ambience
package systemsettings

/** An Azure Blob container entry of the System Settings panel (stored by azure.BlobRoute). */
final case class BlobStructure(
    _id: String,
    name: String,
    clientId: String,
    secret: String,
    tenantId: String,
    storageAccount: String,
    containerName: String,
    path: String,
    enabled: Boolean)
