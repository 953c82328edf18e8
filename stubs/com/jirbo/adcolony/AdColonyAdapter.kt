// Stand-in for the AdColony adapter (an ad network, not rebuilt): named only as the key of its extras.
package com.jirbo.adcolony

class AdColonyAdapter
