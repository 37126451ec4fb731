package com.lanlerel.app.downloads
