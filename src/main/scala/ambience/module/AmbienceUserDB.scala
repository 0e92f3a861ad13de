package ambience.module

/** The users, roles and privileges of the MongoDB server (Launcher). */
class AmbienceUserDB extends UserCodexDB
