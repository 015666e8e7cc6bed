/*
 * Writes OSDL service text to a temporary file, builds a Model from it and validates that model
 * against the sample database. A model that fits returns without throwing. A model with several
 * misfits throws a single ConfigException whose message contains one message for each misfit, so
 * validation keeps going past the first problem.
 */
package com.sybase.odata.producer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.osdl.OSDLModelBuilder;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OSDL models checked against the SA stand-in's sample database.
 */
public class ModelValidatorTest {
  private static final String DB = "uid=DBA;pwd=sql;eng=demo";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void load() throws Exception {
    // Runs once before any test, since validateModel and the builder rely on the runtime delegate
    // being loaded.
    DBRuntimeDelegate.loadDBRuntimeDelegate(DatabaseProduct.SA, 4);
  }

  private Model model(String body) throws Exception {
    File f = tmp.newFile();
    FileWriter w = new FileWriter(f);
    // Each body is wrapped in a service block named Demo, so tests pass only the table lines.
    w.write("service namespace \"Demo\" {\n" + body + "}\n");
    w.close();
    return OSDLModelBuilder.buildModel(f.getPath());
  }

  @Test
  public void fittingModelPasses() throws Exception {
    ModelValidator.validateModel(model("\"DBA\".\"Customers\";\n\"DBA\".\"Events\" keys (\"At\");\n"), DB);
  }

  @Test
  public void everyMisfitIsReported() throws Exception {
    try {
      ModelValidator.validateModel(model("\"DBA\".\"Nope\";\n"
          + "\"DBA\".\"Customers\" keys (\"ID\");\n"
          + "\"DBA\".\"BigCustomers\";\n"
          + "\"DBA\".\"Events\" keys (\"At\", \"Missing\");\n"), DB);
      fail();
    } catch (ConfigException e) {
      // Code 50012 is the summary error, and the checks below look for each misfit's own message,
      // numbered 50008 to 50011, inside its text.
      assertEquals(50012, e.getCode());
      String msg = e.getMessage();
      assertTrue(msg, msg.contains(ProducerMessage.message(50008, "DBA", "Nope")));
      assertTrue(msg, msg.contains(ProducerMessage.message(50009, "DBA", "Customers")));
      assertTrue(msg, msg.contains(ProducerMessage.message(50010, "DBA", "BigCustomers")));
      assertTrue(msg, msg.contains(ProducerMessage.message(50011, "Missing", "DBA", "Events")));
    }
  }
}
