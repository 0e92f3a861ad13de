package ambience.api

/** Something a module supplies to the artifact inventory (ArtifactExplorer). */
trait Artifact
