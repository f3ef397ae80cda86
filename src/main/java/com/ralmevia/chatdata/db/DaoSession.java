/*
 * Builds one greenDAO session over a database. Each DAO gets its own config with an identity scope
 * of the requested type, and each entity class is registered with its DAO so the session's generic
 * calls can find it. The getters hand out the same three DAO instances for the whole life of the
 * session, and clear empties all three identity scopes together.
 */
package com.ralmevia.chatdata.db;

import com.ralmevia.chatdata.entity.ChatBlock;
import com.ralmevia.chatdata.entity.ChatContact;
import com.ralmevia.chatdata.entity.ChatMessage;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session of the chat schema: holds one DAO per table (blocks, contacts, messages).
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are clones, so each session sets up and clears its own identity scope rather than
     * touching the configs in the shared map.
     */
    private final DaoConfig chatBlockDaoConfig;
    private final DaoConfig chatContactDaoConfig;
    private final DaoConfig chatMessageDaoConfig;

    private final ChatBlockDao chatBlockDao;
    private final ChatContactDao chatContactDao;
    private final ChatMessageDao chatMessageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each of the three DAO classes; if one is missing, get
        // returns null and clone throws.
        chatBlockDaoConfig = daoConfigMap.get(ChatBlockDao.class).clone();
        chatBlockDaoConfig.initIdentityScope(type);

        chatContactDaoConfig = daoConfigMap.get(ChatContactDao.class).clone();
        chatContactDaoConfig.initIdentityScope(type);

        chatMessageDaoConfig = daoConfigMap.get(ChatMessageDao.class).clone();
        chatMessageDaoConfig.initIdentityScope(type);

        chatBlockDao = new ChatBlockDao(chatBlockDaoConfig, this);
        chatContactDao = new ChatContactDao(chatContactDaoConfig, this);
        chatMessageDao = new ChatMessageDao(chatMessageDaoConfig, this);

        // Registration lets the base session's entity-typed methods pick the DAO by the class of
        // the object they are given.
        registerDao(ChatBlock.class, chatBlockDao);
        registerDao(ChatContact.class, chatContactDao);
        registerDao(ChatMessage.class, chatMessageDao);
    }

    public void clear() {
        chatBlockDaoConfig.clearIdentityScope();
        chatContactDaoConfig.clearIdentityScope();
        chatMessageDaoConfig.clearIdentityScope();
    }

    public ChatBlockDao getChatBlockDao() {
        return chatBlockDao;
    }

    public ChatContactDao getChatContactDao() {
        return chatContactDao;
    }

    public ChatMessageDao getChatMessageDao() {
        return chatMessageDao;
    }

}
