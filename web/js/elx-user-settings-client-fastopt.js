// The user settings client script in its plainest form: the page's launcher, given the enabled panels.
function UserSettings(panels) { this.panels = panels; }
