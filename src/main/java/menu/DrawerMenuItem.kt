/*
 * One drawer row: a drawable resource id and its title text.
 */
package menu

data class DrawerMenuItem(val icon: Int, val title: String)
