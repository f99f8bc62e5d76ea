// Stand-in for the partner app's overlay service, which is not part of this library: the binder it
// hands out, answering isOverlayShown with what the caller sets.
package partner

import app.service.OverlayAidl

class PartnerOverlayBinder(var shown: Boolean) : OverlayAidl.OverlayAidlStub() {
    override val isOverlayShown: Boolean
        get() = shown
}
