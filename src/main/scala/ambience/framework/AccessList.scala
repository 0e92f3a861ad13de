package ambience.framework
