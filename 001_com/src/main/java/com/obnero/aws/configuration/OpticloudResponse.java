/*
 * Maps a Typesafe config onto this entity through BaseCoreEntity.fromConfig; the class declares no
 * fields of its own.
 */
package com.obnero.aws.configuration;

import com.typesafe.config.Config;
import com.obnero.core.model.BaseCoreEntity;

public class OpticloudResponse implements BaseCoreEntity {
	
	public static OpticloudResponse fromConfig(Config opticloudResponseAsConfig) {
		OpticloudResponse optiCloudResponse = BaseCoreEntity.fromConfig(opticloudResponseAsConfig, OpticloudResponse.class);
		return optiCloudResponse;
	}
}
