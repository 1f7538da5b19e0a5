/*
 * Records a user's purchased pack in Firebase Realtime Database under users/<uid> and reports
 * whether that pack is still valid. saveVipPurchase writes the pack type and the purchase time.
 * checkVipStatus attaches a listener that works out validity again from those same two values each
 * time the node changes. Both methods do nothing when no user was signed in when the object was
 * constructed.
 */
package xyz.bralenix.animetv.utils

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.TimeUnit
import unnamed.Logger

class FirebaseDatabaseAccount {

    companion object {
        private const val TAG = "FirebaseDatabaseAccount"

        private val onSaveSuccess = fun(_: Void?) {
            Logger.log(TAG, "addOnSuccessListener")
        }
        private val onSaveFailure = fun(_: Exception) {
            Logger.log(TAG, "addOnFailureListener")
        }
        private val onSaveComplete = fun(_: Task<*>) {
            Logger.log(TAG, "addOnCompleteListener")
        }
    }

    /**
     * Read once when the object is built, so a sign-in that happens afterwards is not seen by this
     * instance.
     */
    private val currentUser = FirebaseAuth.getInstance().currentUser
    private val databaseRef by lazy {
        FirebaseDatabase.getInstance()
    }

    // Subscription length in milliseconds for each purchasable pack
    private val lengthVipPack: HashMap<String, Long> by lazy {
        // 30 days is 2,592,000,000 ms; any type not listed here is treated as not valid.
        hashMapOf(
            "sub_1m" to TimeUnit.DAYS.toMillis(30),
            "sub_6m" to TimeUnit.DAYS.toMillis(180),
            "sub_1y" to TimeUnit.DAYS.toMillis(365),
        )
    }

    fun isSignedIn(): Boolean
            = currentUser != null

    fun saveVipPurchase(type: String, purchaseTime: Long) {
        if (isSignedIn()) {
            val userRef = "users/${currentUser?.uid}"
            Logger.log(TAG, "saveInfoVip $type to $userRef")
            // setValue replaces the whole node, so only the latest purchase is kept; the attached
            // listeners only log the outcome.
            databaseRef.getReference(userRef).setValue(hashMapOf("type" to type, "purchase_time" to purchaseTime))
                .addOnSuccessListener(onSaveSuccess)
                .addOnFailureListener(onSaveFailure)
                .addOnCompleteListener(onSaveComplete)
        }
    }

    fun checkVipStatus(onResult: (isVipEnable: Boolean) -> Unit) {
        if (isSignedIn())
            // addValueEventListener calls back with the current value and again on every later
            // change, so onResult can run many times.
            databaseRef.getReference("users/${currentUser?.uid}")
                .addValueEventListener(RealTimeValueEventListener(onResult, this))
    }

    private class RealTimeValueEventListener(
        private val onResult: (isVipEnable: Boolean) -> Unit,
        private val account: FirebaseDatabaseAccount
    ): ValueEventListener {
        override fun onCancelled(error: DatabaseError) = Logger.log(TAG, error.message)
        override fun onDataChange(snapshot: DataSnapshot) {
            // The value is null for a user who has never bought a pack.
            val hashMap = snapshot.value as? HashMap<*, *> ?: return
            // With no type key, onResult is not called at all; a lifetime type is always reported
            // as valid.
            if (hashMap.containsKey("type")) {
                when (val type = hashMap["type"]) {
                    "lifetime" -> onResult(true)
                    is String -> {
                        if (account.lengthVipPack.containsKey(type)) {
                            val duration = account.lengthVipPack[type]!!
                            val purchaseTime = hashMap["purchase_time"] as Long

                            // Example: sub_1m bought at 1,000,000,000,000 ms stays valid until
                            // 1,002,592,000,000 ms.
                            onResult(purchaseTime + duration > System.currentTimeMillis())
                        } else {
                            onResult(false)
                        }
                    }
                    else -> onResult(false)
                }
            }
        }

    }
}
