/*
 * Caches one JDBC connection per thread for a data source and uses Spring's DataSourceUtils to
 * check whether it belongs to a transaction. getConnection reuses or replaces that cached
 * connection, and tryCloseConnection later closes it unless it is transactional.
 */
package github.cweijan.ultimate.core.tx

import java.sql.Connection

import javax.sql.DataSource

import org.springframework.jdbc.datasource.DataSourceUtils

class TransactionHelper(var dataSource: DataSource) {

    private val threadLocal = ThreadLocal<Connection>();

    fun getConnection(): Connection {
        val currentConnection = threadLocal.get();
        return if (currentConnection != null && !currentConnection.isClosed) {
            // A transactional connection is kept, and the connection Spring has bound for the data
            // source is returned instead.
            if(DataSourceUtils.isConnectionTransactional(currentConnection,dataSource)){
                DataSourceUtils.doGetConnection(dataSource);
            }else{
                // A leftover non-transactional connection is closed before a fresh one is cached,
                // so this thread's cache never holds two.
                DataSourceUtils.doCloseConnection(currentConnection, dataSource);
                threadLocal.set(DataSourceUtils.doGetConnection(dataSource))
                threadLocal.get()!!;
            }
        } else {
            threadLocal.set(DataSourceUtils.doGetConnection(dataSource))
            threadLocal.get()!!
        }
    }

    /**
     * 如果当前没有开启事务,那么则关闭连接
     */
    fun tryCloseConnection() {
        val currentConnection = threadLocal.get();
        // A closed connection stays cached, and getConnection replaces it on the next call.
        if (currentConnection != null && !currentConnection.isClosed) {
            if(!DataSourceUtils.isConnectionTransactional(currentConnection,dataSource)){
                DataSourceUtils.doCloseConnection(currentConnection, dataSource);
            }
        }
    }

}
