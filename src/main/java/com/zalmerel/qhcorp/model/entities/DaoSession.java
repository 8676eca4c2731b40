/*
 * Groups the five entity DAOs into one session over a single Database. The constructor takes a
 * template DaoConfig per DAO class from the map and clones it. It gives the clone an identity
 * scope of the requested type, builds the DAO on that clone with this session, and registers the
 * DAO under its entity class with the base session. clear() then empties those per-session
 * identity scopes without touching the DAOs themselves.
 */
package com.zalmerel.qhcorp.model.entities;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cardTypesDaoConfig;
    private final DaoConfig currencyDaoConfig;
    private final DaoConfig nautaDaoConfig;
    private final DaoConfig paymentHistoryDaoConfig;
    private final DaoConfig userDaoConfig;

    private final CardTypesDao cardTypesDao;
    private final CurrencyDao currencyDao;
    private final NautaDao nautaDao;
    private final PaymentHistoryDao paymentHistoryDao;
    private final UserDao userDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each of the five DAO classes must be a key in daoConfigMap; a missing one makes get
        // return null and clone throw NullPointerException. Scoping the clone keeps
        // initIdentityScope off the map's shared entry.
        cardTypesDaoConfig = daoConfigMap.get(CardTypesDao.class).clone();
        cardTypesDaoConfig.initIdentityScope(type);

        currencyDaoConfig = daoConfigMap.get(CurrencyDao.class).clone();
        currencyDaoConfig.initIdentityScope(type);

        nautaDaoConfig = daoConfigMap.get(NautaDao.class).clone();
        nautaDaoConfig.initIdentityScope(type);

        paymentHistoryDaoConfig = daoConfigMap.get(PaymentHistoryDao.class).clone();
        paymentHistoryDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is scoped, since each DAO receives its config and
        // this session.
        cardTypesDao = new CardTypesDao(cardTypesDaoConfig, this);
        currencyDao = new CurrencyDao(currencyDaoConfig, this);
        nautaDao = new NautaDao(nautaDaoConfig, this);
        paymentHistoryDao = new PaymentHistoryDao(paymentHistoryDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        registerDao(CardTypes.class, cardTypesDao);
        registerDao(Currency.class, currencyDao);
        registerDao(Nauta.class, nautaDao);
        registerDao(PaymentHistory.class, paymentHistoryDao);
        registerDao(User.class, userDao);
    }
    
    /**
     * Empties only the identity-scope caches of the five configs; rows in the database are
     * untouched.
     */
    public void clear() {
        cardTypesDaoConfig.clearIdentityScope();
        currencyDaoConfig.clearIdentityScope();
        nautaDaoConfig.clearIdentityScope();
        paymentHistoryDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
    }

    public CardTypesDao getCardTypesDao() {
        return cardTypesDao;
    }

    public CurrencyDao getCurrencyDao() {
        return currencyDao;
    }

    public NautaDao getNautaDao() {
        return nautaDao;
    }

    public PaymentHistoryDao getPaymentHistoryDao() {
        return paymentHistoryDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
