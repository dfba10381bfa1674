package com.talvanex.familycloud.ui
