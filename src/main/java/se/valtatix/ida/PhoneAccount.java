/*
 * Process-wide holder for a single softphone account, with the instance created on first use.
 * createAccount installs an account only when none exists. The other operations act on the account
 * only while one is present and otherwise do nothing, returning false or null. Removal and use of
 * the account are serialized on mLock, so destroyAccount cannot interleave with register,
 * unregister, addListener or call.
 */
package se.valtatix.ida;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.phone.Softphone;

class PhoneAccount
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PhoneAccount.class);

    private AtomicReference<Softphone.SoftphoneAccount> mAccount = new AtomicReference<Softphone.SoftphoneAccount>();
    private final Object mLock = new Object();

    boolean createAccount(Softphone phone, String registrar, String realm, String username, String password)
    {
        boolean newAcc = false;

        if (phone != null) {
            Softphone.SoftphoneAccount acc = phone.createAccount(registrar, realm, username, password);
            if (acc != null) {
                // compareAndSet keeps the first account; if one already exists, the newly created
                // account is removed from the phone again and false is returned.
                if (mAccount.compareAndSet(null, acc)) {
                    newAcc = true;
                } else {
                    LOGGER.warn("A soft phone account already exist");
                    phone.removeAccount(acc);
                }
            } else {
                LOGGER.error("Failed to create soft phone account for " + username);
            }
        } else {
            LOGGER.error("Cannot create soft phone account, soft phone ref is null");
        }

        return newAcc;
    }

    void destroyAccount(Softphone softPhone)
    {
        if (softPhone != null) {
            // Removing the account and clearing the reference happen under the lock, so a
            // concurrent register or call never uses an account after the phone has dropped it.
            synchronized (mLock) {
                if (hasAccount()) {
                    softPhone.removeAccount(mAccount.get());
                    mAccount.set(null);
                }
            }
        } else {
            LOGGER.error("Cannot destroy phone account, soft phone ref is null");
        }
    }

    boolean hasAccount()
    {
        return mAccount.get() != null;
    }

    void addListener(Softphone.SoftphoneAccountListener listener)
    {
        synchronized (mLock) {
            if (hasAccount()) {
                mAccount.get().addListener(listener);
            }
        }
    }


    boolean register()
    {
        boolean register = false;
        synchronized (mLock) {
            if (hasAccount()) {
                register = mAccount.get().setRegister(true);
            }
        }
        return register;
    }

    boolean unregister()
    {
        boolean unregister = false;
        synchronized (mLock) {
            if (hasAccount()) {
                unregister = mAccount.get().setRegister(false);
            }
        }
        return unregister;
    }

    /**
     * Returns null when no account exists; a CallFailureException from makeCall propagates to the
     * caller.
     */
    Softphone.SoftphoneCall call(String number) throws Softphone.CallFailureException
    {
        Softphone.SoftphoneCall call = null;
        synchronized (mLock) {
            if (hasAccount()) {
                call = mAccount.get().makeCall(number);
            }
        }
        return call;
    }

    /**
     * Holder idiom: INSTANCE is built when InstanceHolder is first initialized, and class
     * initialization ensures all threads see the same single instance.
     */
    static PhoneAccount getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder
    {
        private static final PhoneAccount INSTANCE = new PhoneAccount();
    }
}
