// Stand-in for the maker's mapped DAO (not to be had here): SELECTs built from the DAOModel's mapping of a class
// to a table, and new instances filled field by field through each property's converter.
package com.drarara.commons.dao.impl;

import com.drarara.commons.dao.DAOQuery;
import com.drarara.commons.dao.metadata.impl.DAOClassMapping;
import com.drarara.commons.dao.metadata.impl.DAOModel;
import com.drarara.commons.dao.metadata.impl.DAOPropertyMapping;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.meta.DBDialect;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public class SQLDao {

	private final DAOModel daoModel;
	private final ClassLoader classLoader;
	private final Map<String, IDBConverter<Object, Object>> converters = new ConcurrentHashMap<>();

	/**
	 * The dialect is not needed here: paging is written in standard SQL (OFFSET ... FETCH NEXT).
	 */
	public SQLDao(DAOModel daoModel, ClassLoader classLoader, DBDialect dialect) {
		this.daoModel = daoModel;
		this.classLoader = classLoader;
	}

	/**
	 * The first object whose property equals the filter's value, or null.
	 */
	public <T> T getObject(Connection connection, Class<T> type, PropFilter filter) {
		List<T> objects = getObjects(connection, type, new DAOQuery(filter, null, null));
		return objects.isEmpty() ? null : objects.get(0);
	}

	public <T> List<T> getObjects(Connection connection, Class<T> type, DAOQuery query) {
		DAOClassMapping mapping = daoModel.getClassMapping(type.getName());
		StringJoiner columns = new StringJoiner(", ");
		mapping.getPropertyMappings().forEach(propertyMapping -> columns.add(propertyMapping.getColumnName()));
		StringBuilder sql = new StringBuilder("select " + columns + " from " + mapping.getTableName());
		if (query.getFilter() != null) {
			sql.append(" where ").append(column(mapping, query.getFilter().getPropertyName())).append(" = :V_FILTER");
		}
		if (query.getOrderBy() != null) {
			StringJoiner order = new StringJoiner(", ", " order by ", "");
			for (OrderByProp prop : query.getOrderBy().getProps()) {
				order.add(column(mapping, prop.getPropertyName()) + (prop.isAscending() ? " asc" : " desc"));
			}
			sql.append(order);
		}
		if (query.getPageCriteria() != null) {
			sql.append(" offset :V_OFFSET rows fetch next :V_SIZE rows only");
		}
		try (SQLStmt stmt = new SQLStmt(connection, sql.toString())) {
			if (query.getFilter() != null) {
				stmt.setParamValue("V_FILTER", query.getFilter().getValue());
			}
			if (query.getPageCriteria() != null) {
				stmt.setParamValue("V_OFFSET", query.getPageCriteria().getOffset());
				stmt.setParamValue("V_SIZE", query.getPageCriteria().getSize());
			}
			return stmt.queryList(resultSet -> newInstance(type, mapping, resultSet));
		}
	}

	private static String column(DAOClassMapping mapping, String propertyName) {
		for (DAOPropertyMapping propertyMapping : mapping.getPropertyMappings()) {
			if (propertyMapping.getPropertyName().equals(propertyName)) {
				return propertyMapping.getColumnName();
			}
		}
		throw new IllegalArgumentException("No column mapped for " + mapping.getClassName() + "." + propertyName);
	}

	private <T> T newInstance(Class<T> type, DAOClassMapping mapping, SQLResultSet resultSet) {
		try {
			T object = type.getDeclaredConstructor().newInstance();
			for (DAOPropertyMapping propertyMapping : mapping.getPropertyMappings()) {
				Field field = type.getDeclaredField(propertyMapping.getPropertyName());
				Object value = resultSet.getObject(propertyMapping.getColumnName());
				if (propertyMapping.getConverterClassName() != null) {
					@SuppressWarnings("unchecked")
					Class<Object> fieldType = (Class<Object>) field.getType();
					value = converter(propertyMapping.getConverterClassName()).convertFromDB(value, fieldType);
				}
				// a primitive field keeps its default for SQL NULL
				if (value != null || !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(object, value);
				}
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot fill a " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private IDBConverter<Object, Object> converter(String className) {
		return converters.computeIfAbsent(className, name -> {
			try {
				return (IDBConverter<Object, Object>) Class.forName(name, true, classLoader).getDeclaredConstructor()
						.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create converter " + name, e);
			}
		});
	}
}
