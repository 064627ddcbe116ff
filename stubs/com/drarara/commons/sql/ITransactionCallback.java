// Stand-in for the maker's connection callback (not to be had here).
package com.drarara.commons.sql;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface ITransactionCallback<T> {

	T doInTransaction(Connection connection) throws SQLException;
}
