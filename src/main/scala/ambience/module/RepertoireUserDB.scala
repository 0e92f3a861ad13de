package ambience.module

/** The users, roles and privileges of the in-memory server (CodexLauncher). */
class RepertoireUserDB extends UserCodexDB
