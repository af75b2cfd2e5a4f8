/*
 * Screen with only BaseActivity's lifecycle forwarding and Xtream login, and no behaviour of its
 * own.
 */
package com.studio.gpcpro.iptv.ui.login

import com.studio.gpcpro.iptv.ui.BaseActivity

class LoginActivity : BaseActivity()
