/*
 * Tests TransactionHelper on an H2 memory database: outside a Spring transaction each
 * getConnection closes the previous connection, while inside a TransactionTemplate it reuses one
 * bound connection that rolls back and survives tryCloseConnection.
 */
package github.cweijan.ultimate.core.tx

import org.h2.jdbcx.JdbcDataSource
import org.junit.Assert.*
import org.junit.Test
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.transaction.support.TransactionTemplate

class TransactionHelperTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the database between connections, so the later count query finds the
     * table.
     */
    val dataSource = JdbcDataSource().apply { setURL("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1;INIT=create table if not exists item(id int)") }
    val helper = TransactionHelper(dataSource)
    val transaction = TransactionTemplate(DataSourceTransactionManager(dataSource))

    @Test
    fun outsideTransactionSecondCallClosesFirst() {
        val first = helper.getConnection()
        assertNotSame(first, helper.getConnection())
        assertTrue(first.isClosed)
    }

    @Test
    fun insideTransactionSameConnectionRollsBack() {
        transaction.executeWithoutResult {
            val connection = helper.getConnection()
            assertSame(connection, helper.getConnection())
            connection.createStatement().execute("insert into item default values")
            it.setRollbackOnly()
        }
        // Counts on a new connection after the transaction; 0 proves the insert was rolled back.
        assertEquals(0, dataSource.connection.use { it.createStatement().executeQuery("select count(*) from item").apply { next() }.getInt(1) })
    }

    @Test
    fun tryCloseClosesOnlyNonTransactional() {
        // JUnit gives each test a new helper, so nothing is open yet; this call must not throw.
        helper.tryCloseConnection()
        val connection = helper.getConnection()
        helper.tryCloseConnection()
        assertTrue(connection.isClosed)
        transaction.executeWithoutResult {
            val bound = helper.getConnection()
            helper.tryCloseConnection()
            assertFalse(bound.isClosed)
        }
    }
}
