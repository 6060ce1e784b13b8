/*
 * Operation plugin whose pre-transaction hook only calls the base implementation and adds no
 * behaviour of its own.
 */
package kd.fi.evp.opplugin.extractdata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class PullXinghanDataOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
