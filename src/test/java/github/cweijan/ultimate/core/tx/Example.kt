/*
 * Inserts two names into an in-memory H2 table through a TransactionHelper connection, prints
 * them, then releases it.
 */
package github.cweijan.ultimate.core.tx

import org.h2.jdbcx.JdbcDataSource

fun main() {
    val helper = TransactionHelper(JdbcDataSource().apply { setURL("jdbc:h2:mem:example;INIT=create table item(name varchar)") })
    val insert = helper.getConnection().prepareStatement("insert into item values (?)")
    listOf("first", "second").forEach { insert.setString(1, it); insert.executeUpdate() }
    // Reuses the inserting connection, since another getConnection here would close it.
    val rows = insert.connection.createStatement().executeQuery("select name from item")
    while (rows.next()) println(rows.getString(1))
    helper.tryCloseConnection()
}
