package com.selvirio.common.db;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class is used to wrap basic DB query functionality with a connection
 *
 */
public interface TemplateFactory {

  /**
   * Get a JDBC Template with the specified connection
   *
   * @param connectionType the type of connection to request.  This is largely an exercise for
   * the factory provider
   *
   * @return the jdbc template
   */
  JdbcTemplate createJdbcTemplate(ConnectionType connectionType);
}
