/*
 * Screen with only BaseActivity's lifecycle forwarding and Xtream login, and no behaviour of its
 * own.
 */
package com.studio.gpcpro.iptv.ui.profile

import com.studio.gpcpro.iptv.ui.BaseActivity

class ProfileSelectorActivity : BaseActivity()
