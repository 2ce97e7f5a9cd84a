package com.vellavik.app.worker
