package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi

/** Ensures the Photos folder exists under home, creating it if missing. */
internal suspend fun ensurePhotosFolder(vm: AppViewModel): FamilyCloudApi.Ok =
    vm.service.ensureFolder("home", "", "Photos")
