/** The panel item constructors under the panel package's name too. */
package ambience.panel

export ambience.etl.serverui.PanelItem
